// Stand-in for the Play services class LocationResult of a device, which reads a location update
// out of the intent Play services sends. Here the update is the android.location.Location in the
// extra EXTRA_LOCATION, which is the extra the Android LocationManager uses for PendingIntent
// updates; the stand-in FusedLocationProviderApi sends it the same way.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {
    public static final String EXTRA_LOCATION = LocationManager.KEY_LOCATION_CHANGED;

    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    /**
     * Null when the intent carries no location.
     */
    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        Location location = intent == null ? null : (Location) intent.getParcelableExtra(EXTRA_LOCATION);
        // A result holds at most one location here, while Play services reads its own extra and
        // can carry several locations (getLocations).
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
