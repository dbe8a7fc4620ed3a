// Stand-in for the Play services fused location api of a device. Here locations come from the
// Android LocationManager of the client's Context: the last location is the newest last known
// location of its providers (under Robolectric a test sets it with ShadowLocationManager), and a
// location request answers SUCCESS, then sends that last known location through the PendingIntent
// (in LocationResult.EXTRA_LOCATION), and is also handed on to the LocationManager so later
// locations arrive through the same PendingIntent until removeLocationUpdates.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Null when no provider has a last known location.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client.getContext());
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix time across all providers wins; Play services returns its own
                // fused location instead.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return newest;
    }

    /**
     * Answers SUCCESS; right after the result callback has run (on the delivery thread), sends the
     * last location through the PendingIntent if there is one.
     */
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final PendingIntent pendingIntent) {
        // Only the priority picks a provider here: high accuracy maps to GPS and every other
        // priority to network, and only the interval is passed on, with a minimum distance of 0.
        // Play services blends its sources for every priority.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationManager locationManager = locationManager(client.getContext());
        try {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, pendingIntent);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            // The last known location below is still sent.
        }
        return new PendingResult<>(new Status(Status.SUCCESS), () -> {
            Location location = getLastLocation(client);
            if (location != null) {
                Intent fillIn = new Intent().putExtra(LocationResult.EXTRA_LOCATION, location);
                try {
                    pendingIntent.send(client.getContext(), 0, fillIn);
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        });
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        try {
            locationManager(client.getContext()).removeUpdates(pendingIntent);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        return new PendingResult<>(new Status(Status.SUCCESS), null);
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
