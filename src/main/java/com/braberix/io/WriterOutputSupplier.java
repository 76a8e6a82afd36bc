/*
 * Offers its Writer only when the requested type matches it, so FragmentOutput writes text rather
 * than bytes.
 */
package com.braberix.io;

import java.io.Writer;

public class WriterOutputSupplier implements OutputSupplier {

    private final Writer mWriter;

    public WriterOutputSupplier(Writer writer) {
        mWriter = writer;
    }

    public Object getOutput(Class<?> type) {
        return type.isInstance(mWriter) ? mWriter : null;
    }
}
