/*
 * Turns a Base64 string into bytes by handing it to android.util.Base64 with its DEFAULT flags;
 * the private constructor keeps the class static-only.
 */
package com.brivitor.unity;

/**
 * Base64 decoding for the store's license key and purchase signatures, handed on to the
 * platform's decoder.
 */
class Base64 {
    private Base64() {}

    /**
     * Throws IllegalArgumentException when the input is not valid Base64.
     */
    static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
