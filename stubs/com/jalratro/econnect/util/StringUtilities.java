// Stand-in for the econnect framework's string helpers.
package com.jalratro.econnect.util;

public class StringUtilities {

    /** The character repeated n times. */
    public static String stringOfChar(char c, int n) {
        return String.valueOf(c).repeat(Math.max(n, 0));
    }
}
