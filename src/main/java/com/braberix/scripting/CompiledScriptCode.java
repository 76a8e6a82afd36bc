package com.braberix.scripting;

import java.util.Map;

/**
 * A script compiled once, evaluated with other variables each time.
 */
public interface CompiledScriptCode {
    Object eval(Map<String, Object> vars) throws ScriptingException;
}
