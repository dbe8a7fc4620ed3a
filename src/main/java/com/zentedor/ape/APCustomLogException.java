/*
 * Checked exception for custom log checks; its constructor and message constants are
 * package-private, so only this package creates it.
 */
package com.zentedor.ape;

public final class APCustomLogException extends Exception {
    private static final long serialVersionUID = 1L;

    static final String MSG_INVALID_FIELD = "Try to send an invalid log field.";
    static final String MSG_NOT_INITIALIZED = "Custom Log not Initialized.";

    APCustomLogException(String msg) {
        super(msg);
    }
}
