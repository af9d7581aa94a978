/*
 * Wraps each literal, case-insensitive match of query in bold tags, keeping the matched text's own
 * case.
 */
package com.telrarex.vkapp.util;

import java.util.regex.Pattern;

public class TextHighlighter {
    public static String highlight(String text, String query) {
        return Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).replaceAll("<b>$0</b>");
    }
}
