/*
 * One pass over the characters maps each special one to its escape and copies the rest unchanged,
 * so the result fits between either kind of quote; e.g. It's becomes It\'s.
 */
package com.prisaren.util;

/**
 * Escapes text for a JavaScript string literal, so page callbacks built from it run as written.
 */
public class JavaScriptUtils {

    /**
     * Quotes, backslash, slash and control characters get backslash escapes; '<', '>' and the line
     * and paragraph separators get unicode escapes. A null input comes back null.
     */
    public static String javaScriptEscape(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\\': sb.append("\\\\"); break;
                // Escaping '/' along with '<' and '>' keeps a sequence such as "</script>" from
                // ending an enclosing script block.
                case '/': sb.append("\\/"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                case '\b': sb.append("\\b"); break;
                // '\013' is the vertical tab, written as \v.
                case '\013': sb.append("\\v"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                // These two separators end a line inside older JavaScript string literals, so they
                // must not appear raw.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
