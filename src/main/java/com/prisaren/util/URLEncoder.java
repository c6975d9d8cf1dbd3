/*
 * Encodes the string's bytes one at a time, so a multibyte character becomes several escapes. An
 * unknown charset name throws UnsupportedEncodingException.
 */
package com.prisaren.util;

import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding for query parameters (RFC 3986): letters, digits and "-._~" stay as they are,
 * every other byte of the charset's encoding becomes %XX, a space included (never "+").
 */
public class URLEncoder {

    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String s, String enc) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(enc)) {
            // Masking turns Java's signed byte into the range 0..255 before the tests.
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                // The high and low nibbles index HEX; e.g. a space (0x20) gives "%20", and UTF-8
                // "é" (C3 A9) gives "%C3%A9".
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }
}
