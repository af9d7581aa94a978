package com.telrarex.vkapp.util;

import android.text.InputFilter;

import java.util.function.BiPredicate;

public class SearchInputFilters {
    public static InputFilter charsetFilter() {
        return keep((c, previous) -> Character.isLetterOrDigit(c) || " -.,!?'\"".indexOf(c) >= 0);
    }

    // No leading space and no two spaces in a row.
    public static InputFilter spacingFilter() {
        return keep((c, previous) -> c != ' ' || previous != ' ');
    }

    // Keeps each typed char that passes, given the char before it.
    private static InputFilter keep(BiPredicate<Character, Character> passes) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            char previous = dstart > 0 ? dest.charAt(dstart - 1) : ' ';
            for (int i = start; i < end; i++) {
                if (passes.test(source.charAt(i), previous)) {
                    previous = source.charAt(i);
                    kept.append(previous);
                }
            }
            return kept.length() == end - start ? null : kept;
        };
    }
}
