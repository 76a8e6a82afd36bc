package com.braberix.common.base64;

import java.util.Base64;

/**
 * Encodes bytes as Base64 in one dialect; the padding is kept.
 */
public class Base64Encoder {

    private final Base64.Encoder mEncoder;

    public Base64Encoder(Base64Dialect dialect) {
        mEncoder = dialect == Base64Dialect.URL_SAFE ? Base64.getUrlEncoder() : Base64.getEncoder();
    }

    public byte[] encode(byte[] bytes) {
        return mEncoder.encode(bytes);
    }
}
