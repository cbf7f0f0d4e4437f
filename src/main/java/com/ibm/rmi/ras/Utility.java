/*
 * Text of the ORB's trace and log messages, looked up by key in the resource bundle
 * com.ibm.rmi.ras.messages. A key the bundle lacks comes back as the key itself, so a message is
 * never lost from the trace.
 */
package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Utility {

    private static final String BUNDLE = "com.ibm.rmi.ras.messages";

    private Utility() {
    }

    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
