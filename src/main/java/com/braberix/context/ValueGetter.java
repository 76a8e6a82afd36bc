package com.braberix.context;

/**
 * A value that is worked out against the context each time it is read.
 */
public interface ValueGetter {
    Object getValue(Context context);
}
