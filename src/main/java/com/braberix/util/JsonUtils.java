package com.braberix.util;

import org.apache.commons.text.StringEscapeUtils;

public class JsonUtils {

    /**
     * Escapes the text for use inside a JSON string.
     */
    public static String encode(String text) {
        return StringEscapeUtils.escapeJson(text);
    }
}
