package com.braberix.output;

import java.util.ArrayList;
import java.util.List;

/**
 * One placeholder's value as it is produced: text and byte parts in the order appended.
 */
public class OutputValue {

    private final List<Object> mParts = new ArrayList<>();

    public void startAppend() { mParts.clear(); }

    public void append(String text) { mParts.add(text); }

    public void append(byte[] bytes) { mParts.add(bytes); }

    /**
     * Nothing to finish: the parts are kept as they were appended.
     */
    public void endAppend() { }

    /**
     * The appended parts in order, each a String or a byte[].
     */
    public List<Object> getParts() { return mParts; }
}
