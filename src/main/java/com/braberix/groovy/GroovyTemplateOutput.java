package com.braberix.groovy;

import java.io.IOException;
import java.io.Writer;

/**
 * Provides interface to output implementation and extends Writer.
 * Marked as package visible only.
 */
abstract class GroovyTemplateOutput extends Writer {
    /**
     * Byte variants alongside the inherited char-based Writer methods.
     */
    public abstract void print(byte[] bytes) throws IOException;
    public abstract void write(byte[] bytes) throws IOException;
}
