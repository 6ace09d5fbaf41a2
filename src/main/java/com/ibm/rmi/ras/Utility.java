/*
 * Loads the messages bundle once, when the class initializes, and looks texts up by key, answering
 * an unknown key with the key itself.
 */
package com.ibm.rmi.ras;

/** Message texts, from messages.properties beside this class. */
public final class Utility {
    private static final java.util.ResourceBundle MESSAGES =
        java.util.ResourceBundle.getBundle("com.ibm.rmi.ras.messages");

    private Utility() {
    }

    public static String getMessage(String key) {
        return MESSAGES.containsKey(key) ? MESSAGES.getString(key) : key;
    }
}
