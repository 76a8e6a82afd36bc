package com.braberix.util;

import org.apache.commons.text.StringEscapeUtils;

public class XmlUtils {

    /**
     * Escapes the text for use in XML 1.0 content or attribute values.
     */
    public static String encode(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
