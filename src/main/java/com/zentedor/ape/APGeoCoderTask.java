/*
 * Reverse-geocodes one coordinate in the background and passes the result to the listener in
 * onPostExecute. The result always holds the given coordinates. Locality, country code, country
 * name and postal code are set only when the Geocoder returns an address; otherwise they stay
 * null.
 */
package com.zentedor.ape;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class APGeoCoderTask extends AsyncTask<Void, Void, APGeoInfo> {

    private APGeoListener listener;
    private double latitude;
    private double longitude;
    private Context context;

    APGeoCoderTask(Context context, double latitude, double longitude, APGeoListener listener)
    {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
    }

    @Override
    protected APGeoInfo doInBackground(Void... voids) {

        APGeoInfo info = new APGeoInfo();

        info.latitude = this.latitude;
        info.longitude = this.longitude;

        Geocoder geo = new Geocoder(context, Locale.US);

        try
        {
            // At most one address is requested, and Locale.US makes the returned names US English.
            List<Address> addresses = geo.getFromLocation(this.latitude, this.longitude, 1);

            if (addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);
                info.locality = address.getLocality();
                info.countryCode = address.getCountryCode();
                info.countryName = address.getCountryName();
                info.postalCode = address.getPostalCode();
            }
        }
        catch (IOException e)
        {

        }

        // A failed lookup still returns the coordinates, since the IOException is swallowed above.
        return info;
    }

    @Override
    protected void onPostExecute(APGeoInfo result) {
        // With no listener the result is dropped.
        if (this.listener != null)
            this.listener.OnCompleted(result);
    }
}
