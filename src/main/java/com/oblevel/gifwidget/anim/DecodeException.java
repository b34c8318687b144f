/*
 * Checked exception carrying either a cause or a message about decoding.
 */
package com.oblevel.gifwidget.anim;

public class DecodeException extends Exception {
    public DecodeException(Throwable cause) {
        super(cause);
    }

    public DecodeException(String m) {
        super(m);
    }
}
