/*
 * Holds one geofence's center, radius, dwell time, category and tags. It also carries a mutable
 * visit duration, which APGeofenceDB fills in on exit and getDuration reports per transition type.
 */
package com.zentedor.ape.geofence;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class APGeofenceItem {
    public final int id;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final int dwell;
    public final int category;
    public final List<Integer> tags;

    /**
     * The only mutable field. It starts at 0 and is written by APGeofenceDB.updateVisitDurations.
     */
    public long visitDuration;

    public APGeofenceItem(int id, double latitude, double longitude, float radius, int dwell,
                          int category, List<Integer> tags) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        // A negative radius is stored as 0.
        this.radius = radius < 0.0f ? 0.0f : radius;
        this.dwell = dwell;
        this.category = category;
        // Tags are copied, so later changes to the caller's list are not seen; null becomes an
        // immutable empty list.
        this.tags = (tags == null) ? Collections.<Integer>emptyList() : new ArrayList<>(tags);
        this.visitDuration = 0;
    }

    /**
     * Enter gives 0, exit gives the measured visit duration and dwell gives dwell. Any other value
     * gives 0.
     */
    public static long getDuration(APGeofenceItem item, int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return 0;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return item.visitDuration;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return item.dwell;
        }

        return 0;
    }
}
