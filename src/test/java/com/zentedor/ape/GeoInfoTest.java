/*
 * Tests that the SDK reverse-geocodes the device's last known location once an activity is in the
 * foreground, exposes the address as location properties, and copies it into the log started when
 * the app goes to the background. A shadow Geocoder returns one fixed address for any position, so
 * the expected text does not depend on the coordinates. Fine location and a GPS last location are
 * set before initialise.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Installs ParisGeocoder for this class, so every Geocoder lookup the SDK makes returns its
 * address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoInfoTest.ParisGeocoder.class)
public class GeoInfoTest {

    /** The device's geocoder answers Paris for any position. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Paris");
            address.setCountryCode("FR");
            address.setCountryName("France");
            address.setPostalCode("75004");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void foregroundReverseGeocodesTheLastLocationForPropertiesAndLogs() throws Exception {
        Application app = TestSdk.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // A device without SIM names its operator ""; Robolectric's default is null.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Op");
        AudiencePlus.initialize(app, new AudiencePlusSetup("app", "https://logs.example", null, 0, "P1"));
        APProperties properties = AudiencePlus.getInstance().getProperties();
        String geo = "${com.zentedor.ape.latitude} ${com.zentedor.ape.longitude} ${com.zentedor.ape.city-name}"
                + " ${com.zentedor.ape.country-name} ${com.zentedor.ape.postal-code}";

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Geocoding finishes asynchronously after the activity resumes, so the test waits for the
        // city to appear before comparing the whole string.
        TestSdk.await(() -> properties.resolve(geo).contains("Paris"));
        // Doubles print in their shortest form, so the coordinates appear exactly as they were
        // set.
        assertEquals("48.5 2.25 Paris France 75004", properties.resolve(geo));

        // The session-end log of the move to the background carries the stored location.
        activity.pause().stop();
        // 200 ms of looper time lets the background handling start its log service.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        APLogInfo log = null;
        Intent intent;
        // Only the last started intent with extras is kept, so this relies on the session-end log
        // being the last service started.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getExtras() != null)
                log = (APLogInfo) APLogBundle.fromBundle(intent.getExtras());
        // The log also carries the country code, which the property string above does not use.
        assertEquals(Arrays.asList(48.5, 2.25, "Paris", "France", "FR", "75004"), Arrays.asList(log.getLatitude(),
                log.getLongitude(), log.getCityName(), log.getCountryName(), log.getCountryCode(), log.getPostalCode()));
    }
}
