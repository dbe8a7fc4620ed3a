// Stand-in for the Play services geofencing api of a device, which watches geofences and fires
// their PendingIntent on a transition. Here the geofences are kept in memory with their
// PendingIntent (a later one with the same request id replaces the earlier), every call answers
// SUCCESS, and nothing watches them: a host or test reads them back and sends a transition through
// the PendingIntent itself (see GeofencingEvent for the extras).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    GeofencingApi() {
    }

    /**
     * The client is never used and no cap is kept, while Play services refuses more than 100
     * active geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.remove(geofence.getRequestId());
            geofences.put(geofence.getRequestId(), geofence);
            pendingIntents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS), null);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Iterator<Map.Entry<String, PendingIntent>> entries = pendingIntents.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, PendingIntent> entry = entries.next();
            if (entry.getValue().equals(pendingIntent)) {
                geofences.remove(entry.getKey());
                entries.remove();
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS), null);
    }

    /**
     * For a host or test: the geofences kept now, in the order they were added.
     */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }

    /**
     * For a host or test: the PendingIntent the geofence with this request id was added with, or
     * null when none is kept.
     */
    public synchronized PendingIntent getPendingIntent(String requestId) {
        return pendingIntents.get(requestId);
    }
}
