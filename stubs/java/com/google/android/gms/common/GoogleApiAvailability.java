// Stand-in for the Play services class GoogleApiAvailability of a device, which tells whether the
// Play services app is installed and usable. Here the stand-ins are always present, so the check
// answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A fixed answer with the context ignored, unlike Play services, which checks the Play
        // services app installed on the device.
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error can be resolved by the user here: the stand-in never reports one.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog naming the error; the request code is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
