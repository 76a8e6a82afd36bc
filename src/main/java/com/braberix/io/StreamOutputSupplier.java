/*
 * Offers its OutputStream only to a request for a type the stream is an instance of, so
 * FragmentOutput finds no Writer here.
 */
package com.braberix.io;

import java.io.OutputStream;

public class StreamOutputSupplier implements OutputSupplier {

    private final OutputStream mStream;

    public StreamOutputSupplier(OutputStream stream) {
        mStream = stream;
    }

    public Object getOutput(Class<?> type) {
        return type.isInstance(mStream) ? mStream : null;
    }
}
