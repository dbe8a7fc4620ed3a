// Stand-in for the Play services interface Geofence of a device: a circular region whose
// transitions Play services reports. Here a geofence only holds what its Builder was given.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int loiteringDelay;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked. Play services also throws when the region, the
            // expiration or the transition types were never set, and when a dwell transition has
            // no non-negative loitering delay.
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new Region(this);
        }

        private static final class Region implements Geofence {
            private final String requestId;
            private final String description;

            Region(Builder builder) {
                requestId = builder.requestId;
                description = "Geofence{" + builder.requestId + " at " + builder.latitude + ","
                        + builder.longitude + " r=" + builder.radius + " transitions=" + builder.transitionTypes
                        + " expires=" + builder.expirationDuration + " loitering=" + builder.loiteringDelay + "}";
            }

            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return description;
            }
        }
    }
}
