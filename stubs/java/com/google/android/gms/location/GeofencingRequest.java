// Stand-in for the Play services class GeofencingRequest of a device: the geofences to add and the
// initial trigger. Here the stand-in GeofencingApi keeps the geofences; the initial trigger is only
// recorded.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    @Override
    public String toString() {
        return "GeofencingRequest{trigger=" + initialTrigger + ", " + geofences + "}";
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        /**
         * This builds even when no geofence was added, while Play services throws
         * IllegalArgumentException. The initial trigger also stays 0 unless it is set.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(Collections.unmodifiableList(new ArrayList<>(geofences)), initialTrigger);
        }
    }
}
