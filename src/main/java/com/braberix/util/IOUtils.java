package com.braberix.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the rest of the stream into memory. The stream is left open.
     */
    public static byte[] loadInMemory(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Closes the resource; a null resource or an IOException from close is ignored.
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the resource is gone either way
        }
    }
}
