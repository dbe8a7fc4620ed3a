/*
 * Turns each delivered broadcast into a GeofencingEvent and passes it, possibly null, to
 * AudiencePlus.Geofence.onGeofencingEventReceived without filtering.
 */
package com.zentedor.ape.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.zentedor.ape.AudiencePlus;

public class APGeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        AudiencePlus.Geofence.onGeofencingEventReceived(event);
    }
}
