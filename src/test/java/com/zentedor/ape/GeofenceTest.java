/*
 * Tests geofence tracking end to end. Tracked campaign ids lead to a request carrying the device
 * location to the points path, and the returned subset is registered with the geofencing API as
 * root geofence -1 plus one geofence per point. Transitions sent through the registered
 * PendingIntents reach the signals, running programs and logs. listen records removed, added and
 * per-item transition events, which tests wait on with TestSdk.await. setUp sets a device location
 * and puts geofence 7 for campaign 5 on the server at that spot.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.zentedor.ape.geofence.APGeofenceItem;
import com.zentedor.ape.geofence.APGeofenceSubset;
import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Geofencing through the Play services stand-in and the stub server. The geofence package is
 * instrumented so that its System.currentTimeMillis follows Robolectric's clock (visit durations).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zentedor.ape.geofence")
public class GeofenceTest {
    /**
     * Path that receives the point requests; its bodies carry location, campaign ids and
     * gf-max-number.
     */
    private static final String POINTS = "sdk/geofence/getPoints/P1";
    /** Starts geofence tracking, then walks a-b-c-d on enter, dwell and exit of geofence 7. */
    private static final String PROGRAM = "<sm version=\"1.1\" initial=\"a\"><states>"
            + "<state id=\"a\"><onentry><execute id=\"com.zentedor.ape.geofence.action.start\"><![CDATA[{}]]></execute></onentry>"
            + "<transition event=\"com.zentedor.ape.geofence.event.enter\" cond=\"id == 7 AND cat == 3 AND 2 IN tags AND duration == 0\" target=\"b\"/></state>"
            + "<state id=\"b\"><transition event=\"com.zentedor.ape.geofence.event.dwell\" cond=\"duration == 30000\" target=\"c\"/></state>"
            + "<state id=\"c\"><transition event=\"com.zentedor.ape.geofence.event.exit\" cond=\"duration == 60000\" target=\"d\">"
            + "<execute id=\"com.zentedor.ape.geofence.action.stop\"><![CDATA[{}]]></execute></transition></state>"
            + "<state id=\"d\"><transition event=\"none\" target=\"a\"/></state></states></sm>";

    private StubServer server;
    private Application app;
    /**
     * Written from signal callbacks and read by await polls, hence copy-on-write lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<APGeofenceSubset> subsets = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = TestSdk.fresh();
        setLocation(48.85, 2.35);
        // The geofence is centred on the setUp location, so the device starts inside it. Its
        // category 3 and dwell 30000 are checked on the registered item below.
        server.putGeofence(5, 7, 48.85, 2.35, 100, 30000, 3, 1, 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void trackingRegistersTheSubsetOfTrackedCampaigns() throws Exception {
        initWithFineLocation();

        AudiencePlus.Geofence.startTracking(5);
        // Fetching and registering happen asynchronously, so the added signal's subset marks
        // completion.
        TestSdk.await(() -> subsets.size() == 1);

        assertEquals(Collections.singletonList(5), AudiencePlus.Geofence.getTrackedCampaigns());
        assertEquals("{\"longitude\":2.35,\"latitude\":48.85,\"cids\":[5],\"gf-max-number\":19}",
                server.bodies(POINTS).get(0));
        APGeofenceItem item = subsets.get(0).getGeofences().get(0);
        assertEquals(Arrays.asList(7, 3, 30000), Arrays.asList(item.id, item.category, item.dwell));
        // Transition masks use the Geofence constants enter 1, exit 2 and dwell 4. The root
        // watches exit only (2), while point 7 watches all three (1+2+4 = 7), never expires, and
        // loiters 30000 ms.
        assertTrue(registered("-1").contains("transitions=2"));
        assertTrue(registered("7").contains("transitions=7 expires=-1 loitering=30000"));
        // The saved subset answers which campaigns use geofence 7.
        assertEquals(Collections.singletonList(5), AudiencePlus.getInstance().geofenceManager.getCampaignIds(7));

        // A new last location changes the body of the next refresh request.
        setLocation(45.76, 4.83);
        AudiencePlus.Geofence.refreshTracking();
        TestSdk.await(() -> subsets.size() == 2);
        assertTrue(server.bodies(POINTS).get(1).startsWith("{\"longitude\":4.83,\"latitude\":45.76,"));

        AudiencePlus.Geofence.stopTracking(5);
        // Stopping the only tracked campaign removes every geofence without fetching again. That
        // gives removed/added for start and for refresh, one final removed, and still two
        // requests.
        TestSdk.await(() -> events.size() == 5);
        assertEquals(Arrays.asList("removed", "added", "removed", "added", "removed"), events);
        assertEquals(Collections.emptyList(), AudiencePlus.Geofence.getTrackedCampaigns());
        assertNull(LocationServices.GeofencingApi.getPendingIntent("7"));
        assertEquals(2, server.bodies(POINTS).size());
    }

    @Test
    public void withoutFineLocationNothingIsRegistered() throws Exception {
        // Fine location is not granted here. The tracked ids are still recorded, but nothing is
        // fetched, registered or signalled.
        AudiencePlus.initialize(app, new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1"));
        listen();

        AudiencePlus.Geofence.startTracking(5);
        AudiencePlus.Geofence.refreshTracking();
        AudiencePlus.Geofence.stopTracking(6);
        TestSdk.idle();

        assertEquals(Collections.singletonList(5), AudiencePlus.Geofence.getTrackedCampaigns());
        assertEquals(Collections.emptyList(), server.requests());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void transitionsReachProgramsLogsAndSignal() throws Exception {
        initWithFineLocation();
        // Campaign 5's program starts tracking on entry, then needs enter with duration 0, dwell
        // with 30000, and exit with 60000.
        AudiencePlus.getInstance().programManager.startProgram(5, PROGRAM, null);
        TestSdk.await(() -> subsets.size() == 1);
        // Drops the services started during set-up, so the loop below sees only the transition
        // logs.
        clearStartedServices();
        // A slot may leave from its own callback; the others still hear.
        List<Integer> once = new ArrayList<>();
        AudiencePlus.Geofence.TransitionSignal.connect(new AudiencePlus.Geofence.TransitionSlot() {
            @Override
            protected void onNotified(Object sender, AudiencePlus.Geofence.TransitionArg arg) {
                once.add(arg.transition);
                // A slot disconnecting itself must not stop delivery to the listen slots, which
                // still record every event.
                AudiencePlus.Geofence.TransitionSignal.disconnect(this);
            }
        });

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7", null);
        // Exit comes 60 seconds of clock after enter, which is the 60000 exit duration in the
        // program condition and the log. The dwell in between reports 30000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "7", null);
        // Leaving the root geofence fetches the subset around the triggering location.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "-1", location(45.76, 4.83));
        TestSdk.await(() -> subsets.size() == 2);
        assertTrue(server.bodies(POINTS).get(1).startsWith("{\"longitude\":4.83,\"latitude\":45.76,"));
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7", null);
        TestSdk.await(() -> events.size() == 8);

        // Transition events read id:type, with 1 enter, 4 dwell and 2 exit. The root exit adds no
        // item event but refetches (removed, added), and the last removed comes from the stop
        // action on the exit transition.
        assertEquals(Arrays.asList("removed", "added", "7:1", "7:4", "removed", "added", "7:2", "removed"), events);
        assertEquals(Collections.singletonList(Geofence.GEOFENCE_TRANSITION_ENTER), once);
        // The exit transition moved the program to d. It stays there because no event named none
        // is sent.
        assertEquals("d", SMManager.getInstance().getStateMachine(5).getCurrentStateID());
        assertEquals(Collections.emptyList(), AudiencePlus.Geofence.getTrackedCampaigns());
        List<String> logs = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            APLogInfo log = (APLogInfo) APLogBundle.fromBundle(intent.getExtras());
            logs.add(log.getStatus() + ":" + log.getCampaignID() + ":" + log.getCnid() + ":" + log.getDuration());
        }
        // Each entry reads status:campaign:cnid:duration. Enter, dwell and exit log statuses 10,
        // 12 and 11 for campaign 5, with geofence 7 as cnid.
        assertEquals(Arrays.asList("10:5:7:0", "12:5:7:30000", "11:5:7:60000"), logs);
    }

    @Test
    public void startUpStopsTrackingCampaignsThatNoLongerExist() throws Exception {
        initWithFineLocation();
        String key = StubServer.newKey();
        server.putCampaign(6, "T6", key, PROGRAM);
        Bundle push = new Bundle();
        // Campaign 6 is an immediate campaign whose program starts tracking on entry, so 6 joins 5
        // in the tracked list.
        push.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cid\":6,\"ct\":2,\"cmd\":1,\"tkn\":\"T6\",\"key\":\"" + key + "\"}");
        AudiencePlus.Geofence.startTracking(5);
        AudiencePlus.Messaging.onMessageReceived(push);
        TestSdk.await(() -> subsets.size() == 2);
        assertEquals(Arrays.asList(5, 6), AudiencePlus.Geofence.getTrackedCampaigns());

        // A second start-up of the same app. Campaign 5 was only tracked and never stored as a
        // campaign, so it is dropped, while 6 stays tracked.
        TestSdk.fresh();
        AudiencePlus.initialize(app, new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1"));
        listen();

        assertEquals(Collections.singletonList(6), AudiencePlus.Geofence.getTrackedCampaigns());
        TestSdk.await(() -> subsets.size() == 3);
        // The start-up refresh asks for the points of campaign 6 only.
        assertTrue(server.bodies(POINTS).get(2).contains("\"cids\":[6]"));
    }

    private void initWithFineLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AudiencePlus.initialize(app, new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1"));
        listen();
        // The start-up refresh ends with every registered geofence removed.
        TestSdk.await(() -> events.size() == 1);
        // Cleared so each test counts only the events it causes itself.
        events.clear();
    }

    private void listen() {
        AudiencePlus.Geofence.RemovedSignal.connect(new AudiencePlus.Geofence.RemovedSlot() {
            @Override
            protected void onNotified(Object sender, AudiencePlus.Geofence.RemovedArg arg) {
                events.add("removed");
            }
        });
        AudiencePlus.Geofence.AddedSignal.connect(new AudiencePlus.Geofence.AddedSlot() {
            @Override
            protected void onNotified(Object sender, AudiencePlus.Geofence.AddedArg arg) {
                events.add("added");
                subsets.add(arg.geofenceSubset);
            }
        });
        AudiencePlus.Geofence.TransitionSignal.connect(new AudiencePlus.Geofence.TransitionSlot() {
            @Override
            protected void onNotified(Object sender, AudiencePlus.Geofence.TransitionArg arg) {
                // Records one event per geofence item in the transition, as id:transition type.
                for (APGeofenceItem item : arg.gfItems)
                    events.add(item.id + ":" + arg.transition);
            }
        });
    }

    private void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static String registered(String requestId) {
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences())
            if (geofence.getRequestId().equals(requestId))
                return geofence.toString();
        // Empty when no registered geofence has this request id, which makes the contains checks
        // fail.
        return "";
    }

    /** Play services' part: the transition sent through the PendingIntent the geofence was added with. */
    private void transition(int type, String requestId, Location location) throws Exception {
        // The fill-in supplies the extras GeofencingEvent reads: transition type, request ids, and
        // an optional triggering location.
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Collections.singletonList(requestId)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        // Fails early if the SDK never registered a geofence with this request id.
        assertNotNull(LocationServices.GeofencingApi.getPendingIntent(requestId));
        LocationServices.GeofencingApi.getPendingIntent(requestId).send(app, 0, fillIn);
        TestSdk.idle();
    }

    private void clearStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }
}
