/*
 * Reads a whole raw resource as one UTF-8 string; the \A delimiter makes next() return everything,
 * and an empty resource gives "".
 */
package com.telrarex.common.storage;

import android.content.Context;

import java.util.Scanner;

public class RawResourceReader {
    public static String read(Context context, int resourceId) {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(resourceId), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
