package com.braberix.groovy;

import com.braberix.scripting.CompiledScriptCode;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.util.Map;

/**
 * Holds one pre-compiled closure. Each eval runs on a clone with its own delegate, so calls never
 * change the shared closure's delegate.
 */
public abstract class GroovyCompiledClosure implements CompiledScriptCode {
    private static final Class<?> CLASS = GroovyCompiledClosure.class;
    private static final String CLASS_NAME = CLASS.getName();

    //
    // --- Private Data Members ---
    //

    private Closure<?> mClosure = null;

    //
    // --- Constructor(s) ---
    //

    /**
     * Construct a compiled script code wrapping the given closure.
     * @param closure  The pre-compiled closure; must not be null.
     */
    public GroovyCompiledClosure(Closure<?> closure) {

        final String locp = CLASS_NAME + ".GroovyCompiledClosure(Closure<?> closure)";

        // Rejecting null here lets eval use mClosure without a check.
        if (closure == null) {
            throw new IllegalArgumentException(locp + ": " +
                    "null argument for closure");
        }

        mClosure = closure;
    }

    //
    // --- CompiledScriptCode Methods ---
    //

    @Override
    public Object eval(Map<String, Object> vars) {
        // The subclass builds a fresh binding for every call. It becomes the clone's delegate, so
        // the closure resolves its free names against it.
        Binding binding = initBinding(vars);

        // Clone the pre-compiled scripts Closure
        Closure<?> closure = (Closure<?>) mClosure.clone();

        // Set the groovy.lang.Binding in the Closure copy
        closure.setDelegate(binding);

        // Invoke call() to run the operation
        return closure.call();
    }

    //
    // --- Callback Methods ---
    //

    /**
     * Implemented by subclasses to provide the groovy delegate (binding) to the Closure.
     *
     * @param vars  The input vars.
     * @return  A groovy delegate (binding).
     */
    protected abstract Binding initBinding(Map<String, Object> vars);
}
