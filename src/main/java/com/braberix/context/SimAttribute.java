package com.braberix.context;

/**
 * Names of the context values that the simulator itself sets.
 */
public class SimAttribute {
    /** The incoming request, read in templates as "_request". */
    public static final String INPUT = "sim.input";
    /** The simulation object, bound in scripts as "_sim". */
    public static final String SIM = "sim.object";
    /** Charset name of the output. */
    public static final String OUTPUT_CHARSET = "sim.outputCharset";
}
