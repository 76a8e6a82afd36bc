/*
 * Checked exception for a failed build, such as a template builder with nothing set or a template
 * that fails.
 */
package com.braberix.common.type;

public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }

    public BuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
