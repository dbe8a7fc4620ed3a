/*
 * Checked exception whose message says why a badge request can't be met: a count outside 0 to 99
 * or an unsupported launcher.
 */
package com.zentedor.ape.ui.badge;

/**
 * This exception is fired in case the planned badge isn't available
 * in some of the home launchers.
 */
public class APBadgeException extends Exception {
    public APBadgeException(String detailMessage) {
        super(detailMessage);
    }
}
