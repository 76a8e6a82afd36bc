package com.braberix.scripting;

import com.braberix.context.Context;
import com.braberix.context.SimAttribute;

import java.util.Map;

/**
 * Puts the variables that every script sees: "_sim" and "_context".
 */
public class ScriptBindingsInitializer {

    /**
     * "_sim" is the context's simulation object; a null context puts nothing.
     */
    public static void initSimObjectInBindings(Map<String, Object> vars, Context context) {
        if (context != null) {
            vars.put("_sim", context.get(SimAttribute.SIM));
        }
    }

    public static void initBindings(Map<String, Object> vars, Context context) {
        initSimObjectInBindings(vars, context);
        vars.put("_context", context);
    }
}
