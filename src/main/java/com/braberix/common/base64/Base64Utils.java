package com.braberix.common.base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Utils {

    /**
     * The text encoded in the charset, then as STANDARD Base64.
     */
    public static String encode(String text, String charset) {
        byte[] encoded = new Base64Encoder(Base64Dialect.STANDARD).encode(text.getBytes(Charset.forName(charset)));
        return new String(encoded, StandardCharsets.US_ASCII);
    }

    /**
     * The STANDARD Base64 decoded, then read as text in the charset.
     */
    public static String decode(String base64, String charset) {
        return new String(Base64.getDecoder().decode(base64), Charset.forName(charset));
    }
}
