// Stand-in for the library that decodes the bundled posts, which can't be had here: it hands its input back.
package com.b.a;

public class d {
    public static String b(String input) {
        return input;
    }
}
