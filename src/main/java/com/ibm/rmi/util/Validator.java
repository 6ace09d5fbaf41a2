/*
 * Checks lengths in UTF-16 chars against inclusive bounds: a 1024-char key passes and 1025 fails;
 * a null argument throws NullPointerException.
 */
package com.ibm.rmi.util;

/** Length limits on property keys, values and object URLs. */
public final class Validator {
    public static final int MAX_KEY_LENGTH = 1024;
    public static final int MAX_VALUE_LENGTH = 65536;
    public static final int MAX_URL_LENGTH = 8192;

    private Validator() {
    }

    public static boolean isValidPropertyKeyLength(String key) {
        return key.length() <= MAX_KEY_LENGTH;
    }

    public static boolean isValidPropertyValueLength(String value) {
        return value.length() <= MAX_VALUE_LENGTH;
    }

    public static boolean isValidURLLength(String url) {
        return url.length() <= MAX_URL_LENGTH;
    }
}
