// Stand-in for the Play services class LocationServices of a device: the entry points of the
// location api. Here they are the stand-in geofencing and fused location apis, process singletons.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NotRequiredOptions> API = new Api<>("LocationServices.API");
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
