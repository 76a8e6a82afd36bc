/*
 * Looks up the OutputValue stored for a placeholder, the charset and the output target, then
 * writes the value's parts one by one. When the supplier offers a Writer, text parts are written
 * as they are and byte parts are decoded. Otherwise text parts are encoded and byte parts go
 * straight to the stream. The target is flushed once after all parts, and any IOException is
 * rethrown unchecked with the method name.
 */
package com.braberix.output;

import com.braberix.io.OutputSupplier;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes a placeholder's value kept in the context to the context's output: text to a Writer,
 * bytes to an OutputStream, converted with the OutputCharset.
 */
public class FragmentOutput {
    private static final String CLASS_NAME = FragmentOutput.class.getName();

    private final OutputContext mOutputContext;

    public FragmentOutput(OutputContext oc) {
        mOutputContext = oc;
    }

    public void output(Fragment fragment) {
        String method = CLASS_NAME + ".output(Fragment)";
        // Only Placeholder fragments can be output; any other Fragment ends in a
        // ClassCastException here.
        Placeholder p = (Placeholder) fragment;
        // retrieveValue makes an empty OutputValue for a placeholder that was never resolved, so
        // such a placeholder writes nothing.
        OutputValue ov = mOutputContext.retrieveValue(p);
        Charset charset = OutputCharset.determineCharset(mOutputContext, p);
        OutputSupplier out = mOutputContext.getOutputSupplier();
        // Both are asked for, and the Writer wins: the stream is used only when no Writer is
        // offered.
        Writer writer = (Writer) out.getOutput(Writer.class);
        OutputStream stream = (OutputStream) out.getOutput(OutputStream.class);

        try {
            for (Object part : ov.getParts()) {
                if (writer != null) {
                    // Byte parts are decoded with the same charset the stream path uses for
                    // encoding, so both paths turn a value into the same characters.
                    writer.write(part instanceof byte[] ? new String((byte[]) part, charset) : (String) part);
                } else {
                    stream.write(part instanceof byte[] ? (byte[]) part : ((String) part).getBytes(charset));
                }
            }
            if (writer != null) writer.flush(); else stream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(method + ": " + e, e);
        }
    }
}
