package com.braberix.output;

/**
 * A piece of a template's source: where it starts and how long it is.
 */
public abstract class Fragment {

    private int mOffset = 0;
    private int mLength = 0;

    public void setOffset(int offset) { mOffset = offset; }
    public void setLength(int length) { mLength = length; }
}
