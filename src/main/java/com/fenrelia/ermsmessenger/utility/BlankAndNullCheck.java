package com.fenrelia.ermsmessenger.utility;

/**
 * Tells whether a string holds no text: null, empty or white space only.
 */
public class BlankAndNullCheck {
    public static boolean isNullOrBlank(String string) {
        return string == null || string.trim().isEmpty();
    }
}
