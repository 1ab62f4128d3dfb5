/*
 * decrypt returns the very reference it was given, null included.
 */
package com.garvevio.opensdk.m;

public class StringCipher {

    /**
     * The domains this is given are hidden (empty) in this code, and no decoder is written for them:
     * the argument is handed back as it is.
     */
    public static String decrypt(String text) {
        return text;
    }
}
