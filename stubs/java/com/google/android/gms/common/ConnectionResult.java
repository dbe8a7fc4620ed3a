// Stand-in for the Play services class ConnectionResult of a device: the outcome of a connection
// attempt or of an availability check. Here only SUCCESS and an error message are needed.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Only toString reads it here; the Play services class also exposes the code through
     * getErrorCode.
     */
    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + errorCode + ", " + errorMessage + "}";
    }
}
