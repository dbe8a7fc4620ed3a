/*
 * Asks the API client for the last location and, when the client reports one, starts an
 * APGeoCoderTask with the same context and listener. The listener is never called if no location
 * arrives. doInBackground returns right after registering the callback.
 */
package com.zentedor.ape;

import android.content.Context;
import android.os.AsyncTask;

import com.zentedor.ape.api.google.APGoogleApiClient;

class APGeoLocationTask extends AsyncTask<Void, Void, Void> {

    private APGoogleApiClient apiClient;
    private APGeoListener listener;
    private Context context;

    APGeoLocationTask(Context context, APGeoListener listener, APGoogleApiClient apiClient)
    {
        this.context = context;
        this.listener = listener;
        this.apiClient = apiClient;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        this.apiClient.getLastLocation(new APGoogleApiClient.LocationListener() {
            @Override
            public void onLocationChanged(double latitude, double longitude) {
                new APGeoCoderTask(APGeoLocationTask.this.context, latitude, longitude, APGeoLocationTask.this.listener).execute();
            }
        });

        return null;
    }
}
