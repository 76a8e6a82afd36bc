package com.braberix.util;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlUtils {

    /**
     * Escapes the text with HTML 4 entities.
     */
    public static String encode(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
