package com.braberix.groovy;

import com.braberix.context.Context;
import com.braberix.context.ValueGetter;
import com.braberix.scripting.CompiledScriptCode;
import com.braberix.scripting.ScriptExecutorBase;
import com.braberix.scripting.ScriptingException;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingPropertyException;

import java.util.Map;

/**
 * A ScriptExecutor implementation that supports using Groovy as the scripting language in
 * parameter value expressions.
 */
class ParameterEvalScriptExecutor extends ScriptExecutorBase {

    /* ===========================================================================================
       ScriptExecutor Implementation
       =========================================================================================== */

    /**
     * Returns true since the script is pre-compiled.
     */
    public boolean canCompile() {
        return true;
    }

    /**
     * Compiles the "script" for future execution.
     * Returns a CompiledScript that can be executed later.
     * See comments for method "execute" in base class {@link ScriptExecutorBase}.
     *
     * @param script The script to parse and build.
     * @return A compiled form of the given "script" that can be executed later.
     * @throws ScriptingException Thrown if there was an error parsing or building the script.
     */
    protected CompiledScriptCode doCompile(String script) throws ScriptingException {

        // The method name must match the evalParmValue method declared in the wrapper built by
        // ParameterEvalGroovyScript.
        Closure closure = GroovySupport.compileAsClosure(script,
            "ApiSimParmEvalScript", "evalParmValue", null);
        return new GroovyCompiledClosure(closure) {
            @Override
            protected Binding initBinding(Map<String, Object> bindingVars) {

                // The binding returns values for undefined variables from the bindings map or
                // the context, resolving the value if it implements ValueGetter.
                // Also binds the Context to the _context variable
                Context context = (Context) bindingVars.get("_context");
                // Lookup order for a name: Binding variables, then bindingVars, then the Context,
                // then "_context" itself. The first non-null value wins.
                return new Binding() {
                    @Override
                    public Object getVariable(String name) {

                        Object value;
                        try {
                            // Groovy's Binding throws MissingPropertyException for unset names
                            // rather than returning null.
                            value = super.getVariable(name);
                        }
                        catch (MissingPropertyException missing) {
                            // Not set as a Binding variable
                            value = null;
                        }

                        // A variable explicitly set to null also falls through to the later
                        // sources.
                        if (value == null) {
                            // look for value named in our bindings
                            value = bindingVars.get(name);
                            if (value == null) {
                                // not found in our bindings map, look in request context
                                value = context.get(name);
                            }
                        }

                        // ValueGetter values are resolved against the Context on every access, so
                        // repeated reads in one expression evaluate them again.
                        if ((value != null) && (value instanceof ValueGetter)) {
                            // This value is not truly a value, it is some sort of expression (e.g. function call)
                            value = ((ValueGetter) value).getValue(context);
                        }
                        else if (value == null) {
                            // see if the variable name is "_context" otherwise we'll return null
                            if ("_context".equals(name)) {
                                // Reached only when every source returns null for "_context".
                                value = context;
                            }
                        }

                        return value;
                    }
                };
            }
        };
    }

    /**
     * Not supported by this ScriptExecutor; scripts are compiled instead.
     *
     * @param script script to execute.
     * @param vars Additional, non-standard variables to bind into the script engine before execution.
     * @return Never returns normally.
     * @throws UnsupportedOperationException Always.
     */
    public Object execute(String script, Map<String, Object> vars) throws ScriptingException {
        // Only the compiled path via doCompile is supported.
        throw new UnsupportedOperationException();
    }
}
