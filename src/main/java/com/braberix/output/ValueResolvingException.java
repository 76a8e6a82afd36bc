/*
 * Checked exception from Placeholder.doGetValue; resolve logs it and counts the fragment as
 * unresolved.
 */
package com.braberix.output;

public class ValueResolvingException extends Exception {

    public ValueResolvingException(String message, Throwable cause) {
        super(message, cause);
    }
}
