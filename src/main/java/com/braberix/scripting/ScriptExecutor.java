/*
 * Script uses canCompile to choose: when true it compiles once and then runs the compiled code,
 * and otherwise it runs the text each time.
 */
package com.braberix.scripting;

import java.util.Map;

public interface ScriptExecutor {

    boolean canCompile();

    CompiledScriptCode compile(String scriptText) throws ScriptingException;

    Object execute(String scriptText, Map<String, Object> vars) throws ScriptingException;

    Object execute(CompiledScriptCode code, Map<String, Object> vars) throws ScriptingException;

    void loadScript(String scriptText) throws ScriptingException;
}
