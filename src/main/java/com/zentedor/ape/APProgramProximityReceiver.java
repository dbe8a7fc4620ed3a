/*
 * Receives the broadcasts from proximity alerts registered by ProximityAlertCreate and reports
 * each one to the program manager as a proximity-alert event.
 */
package com.zentedor.ape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

class APProgramProximityReceiver extends BroadcastReceiver
{
    public static final String EXTRA_PROGRAMID = "com.zentedor.ape.extra.programid";
    public static final String EXTRA_ALERTID = "com.zentedor.ape.extra.alertid";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AudiencePlus ape = AudiencePlus.getInstance();
        if (ape == null || ape.programManager == null)
        {
            return;
        }

        // Missing extras default to 0. LocationManager sets the entering flag, and false, which is
        // also its default, means the device left the area.
        int pid = intent.getIntExtra(EXTRA_PROGRAMID, 0);
        int id  = intent.getIntExtra(EXTRA_ALERTID, 0);
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

        ape.programManager.notifyProximityAlertTriggered(pid, id, entering);
    }
}
