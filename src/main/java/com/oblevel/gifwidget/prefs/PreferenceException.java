/*
 * Checked exception raised when a widget's stored settings can't be read or migrated.
 */
package com.oblevel.gifwidget.prefs;

public class PreferenceException extends Exception {
    public PreferenceException(Exception cause) {
        super(cause);
    }

    public PreferenceException(String msg) {
        super(msg);
    }
}
