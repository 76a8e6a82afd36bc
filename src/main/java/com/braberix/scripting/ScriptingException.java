/*
 * Checked failure of compiling or running a script, with an optional cause.
 */
package com.braberix.scripting;

public class ScriptingException extends Exception {

    public ScriptingException(String message) {
        super(message);
    }

    public ScriptingException(String message, Throwable cause) {
        super(message, cause);
    }
}
