package com.braberix.io;

public interface OutputSupplier {
    /**
     * The output when it is of the given type, else null.
     */
    Object getOutput(Class<?> type);
}
