/*
 * Fetches geofence JSON for a position on a new background thread. The thread reads the server URL
 * from the shared AudiencePlus instance's setup, asks APBackEndUtil.fetchGeofences for the result,
 * and hands any non-empty string to the listener.
 */
package com.zentedor.ape;

import com.zentedor.ape.geofence.APGeofenceServer;
import com.zentedor.ape.utils.StringUtils;

import java.util.List;

class APBackEndGeofenceServer implements APGeofenceServer {

    @Override
    public void fetch(final double lat, final double lng, final List<Integer> cids,
                      final Listener listener) {

        // Each call starts its own thread, so the listener runs on that background thread, not on
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudiencePlus instance = AudiencePlus.getInstance();

                // If the instance, its setup or the server URL is missing, the thread ends without
                // ever calling the listener.
                if (instance == null) {
                    return;
                }

                AudiencePlusSetup setup = instance.getSetup();
                if (setup == null) {
                    return;
                }

                String url = setup.getServerUrl();
                if (url == null) {
                    return;
                }

                String fetchResult = APBackEndUtil.fetchGeofences(url, lat, lng, cids, instance.
                        getProperties());
                // A null or empty result is dropped silently; the listener has no failure callback
                // here.
                if (!StringUtils.isNullOrEmpty(fetchResult)) {
                    listener.onSuccess(fetchResult);
                }
            }
        }).start();
    }
}
