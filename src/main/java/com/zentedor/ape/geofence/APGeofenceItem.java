package com.zentedor.ape.geofence;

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

    public long visitDuration;

    public APGeofenceItem(int id, double latitude, double longitude, float radius, int dwell,
                          int category, List<Integer> tags) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        // A negative radius is clamped to 0.
        this.radius = radius < 0.0f ? 0.0f : radius;
        this.dwell = dwell;
        this.category = category;
        // The tags are copied, so later changes to the caller's list do not reach this item. A
        // null list becomes an empty list.
        this.tags = (tags == null) ? Collections.<Integer>emptyList() : new ArrayList<>(tags);
        this.visitDuration = 0;
    }

    /**
     * Criteria 1 gives 0, 2 gives the measured visit duration and 4 gives dwell. Any other value
     * gives 0.
     */
    public static long getDuration(APGeofenceItem item, int targetingCriteria) {
        switch (targetingCriteria) {
            case 1:
                return 0;
            case 2:
                return item.visitDuration;
            case 4:
                return item.dwell;
        }

        return 0;
    }
}
