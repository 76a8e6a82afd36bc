package com.braberix.io.txt;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads characters and knows its position. Marks are kept on a stack: reset goes back to the last
 * mark, unmark drops it. Characters read once are kept, so going back never reads the source again.
 */
public class MultiMarkCharReader {
    private static final String CLASS_NAME = MultiMarkCharReader.class.getName();

    private final Reader mReader;
    private final StringBuilder mBuffer = new StringBuilder();
    private final Deque<Integer> mMarks = new ArrayDeque<>();
    private int mPosition = 0;

    public MultiMarkCharReader(Reader reader) {
        mReader = reader;
    }

    /**
     * The next character, or -1 at the end. An IOException of the source becomes unchecked.
     */
    public int read() {
        if (mPosition == mBuffer.length()) {
            int ch;
            try {
                ch = mReader.read();
            } catch (IOException e) {
                throw new UncheckedIOException(CLASS_NAME + ".read(): " + e, e);
            }
            if (ch < 0) return -1;
            mBuffer.append((char) ch);
        }
        return mBuffer.charAt(mPosition++);
    }

    /**
     * Offset of the next character to be read.
     */
    public int getPosition() { return mPosition; }

    public void mark() { mMarks.push(mPosition); }
    public void unmark() { mMarks.pop(); }
    public void reset() { mPosition = mMarks.pop(); }
}
