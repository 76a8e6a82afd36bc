package com.braberix.groovy;

import com.braberix.context.Context;
import com.braberix.scripting.CompiledScriptCode;
import com.braberix.scripting.ScriptBindingsInitializer;
import com.braberix.scripting.ScriptExecutorBase;
import com.braberix.scripting.ScriptingException;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.util.HashMap;
import java.util.Map;

class GroovyClosureScriptExecutor extends ScriptExecutorBase {

    /**
     * GroovyClosureScript generates a method with this name, and doCompile invokes it to obtain
     * the closure.
     */
    static final String EVAL_CLOSURE_METHOD_NAME = "evalParmValue";

    //
    // --- Compiled scripting support ---
    //

    public boolean canCompile() {
        return true;
    }

    protected CompiledScriptCode doCompile(String scriptText) throws ScriptingException {
        // Groovy compile script as a Closure
        Closure<?> closure = GroovySupport.compileAsClosure(scriptText, "ApiSimParmEvalScript",
                EVAL_CLOSURE_METHOD_NAME, null);

        // Wrap the Closure instance in a CompiledScriptCode that eval-s it
        return new GroovyCompiledClosure(closure) {
            @Override
            protected Binding initBinding(Map<String, Object> vars) {
                // The binding's context comes from the "_context" entry. If that entry is absent,
                // null is passed on.
                Context context = (Context) vars.get("_context");
                // The binding should include the different prefixed variables and the actual variables
                Map<String, Object> bvars = new HashMap<>();
                ScriptBindingsInitializer.initBindings(bvars, context);
                // Add the variables list to the binding
                bvars.putAll(vars);
                return new GroovyTemplateBinding(context, bvars);
            }
        };
    }

    //
    // --- Script Execution Methods ---
    //

    public Object execute(String scriptText, Map<String, Object> vars) throws ScriptingException {
        // This executor supports only compiled use through doCompile. Direct execution and loading
        // throw.
        throw new UnsupportedOperationException();
    }

    public void loadScript(String scriptText) throws ScriptingException {
        throw new UnsupportedOperationException();
    }

}
