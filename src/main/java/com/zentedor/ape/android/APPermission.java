/*
 * Static checks of whether the given context holds the fine or coarse location permission, each
 * comparing ActivityCompat's result with PERMISSION_GRANTED.
 */
package com.zentedor.ape.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class APPermission
{
    public static boolean checkFinelocationPermission(Context context)
    {
        return ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCoarselocationPermission(Context context)
    {
        // Coarse counts as granted when either coarse or fine location is granted.
        return ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkFinelocationPermission(context);
    }

}
