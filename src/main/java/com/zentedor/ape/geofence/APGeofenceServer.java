package com.zentedor.ape.geofence;

import java.util.List;

/**
 * Fetches the geofence subset around a position for the given campaign IDs. Only success is
 * reported through the listener.
 */
public interface APGeofenceServer {
    void fetch(double latitude, double longitude, List<Integer> ids, Listener listener);

    interface Listener {
        /**
         * Called after successfully fetching geofences from the server.
         *
         * @param json JSON representation of the geofences subset
         */
        void onSuccess(String json);
    }
}
