package com.braberix.util;

public class StringUtils {

    /**
     * The string without leading and trailing white space; null stays null.
     */
    public static String stripWhitespaces(String value) {
        return value != null ? value.strip() : null;
    }
}
