package com.braberix.common.base64;

/**
 * The alphabet of a Base64 encoding: STANDARD uses '+' and '/', URL_SAFE uses '-' and '_'.
 */
public enum Base64Dialect {
    STANDARD,
    URL_SAFE
}
