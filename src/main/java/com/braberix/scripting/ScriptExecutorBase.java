/*
 * Compiles through the subclass's doCompile, converting runtime failures to ScriptingException.
 * Compiled code is run by calling its own eval with the variables. Subclasses still supply
 * canCompile and text execution.
 */
package com.braberix.scripting;

import java.util.Map;

public abstract class ScriptExecutorBase implements ScriptExecutor {
    private static final String CLASS_NAME = ScriptExecutorBase.class.getName();

    protected abstract CompiledScriptCode doCompile(String scriptText) throws ScriptingException;

    /**
     * A RuntimeException from doCompile (such as a syntax error) becomes a ScriptingException.
     */
    public CompiledScriptCode compile(String scriptText) throws ScriptingException {
        try {
            return doCompile(scriptText);
        } catch (RuntimeException e) {
            // The message carries the cause's text, so a syntax error shows without reading the
            // cause.
            throw new ScriptingException(CLASS_NAME + ".compile(String): " + e.getMessage(), e);
        }
    }

    public Object execute(CompiledScriptCode code, Map<String, Object> vars) throws ScriptingException {
        // Nothing is wrapped here: a ScriptingException from eval passes through as it is, and so
        // does a RuntimeException.
        return code.eval(vars);
    }

    public void loadScript(String scriptText) throws ScriptingException {
        throw new UnsupportedOperationException();
    }
}
