/*
 * Drives Robolectric activities through resume and pause to check how the SDK counts openings,
 * registers the device, logs session ends and moves a campaign program between its "fg" and "bg"
 * states. setUp starts a stub server, initialises the SDK against it, supplies a location and a
 * SIM operator name, and pushes campaign 9 so that its program is running in every test. started()
 * drains every service started so far, so a test calls it once before acting to discard earlier
 * intents.
 */
package com.zentedor.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Sessions and registration, driven by the activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the foreground time it takes from System.nanoTime follows Robolectric's clock.
@Config(instrumentedPackages = "com.zentedor.ape.APLifetimeManager")
public class LifecycleTest {
    /**
     * Both transitions share this prefix; each state appends the visibility value that makes it
     * leave.
     */
    private static final String SHOWN = "<transition event=\"com.zentedor.ape.visibility.changed\" cond=\"visible == ";
    private StubServer server;
    private Application app;
    private APSettingsManager settings;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AudiencePlus plus = TestSdk.init(new AudiencePlusSetup("sender", server.url(), server.url(), 0, "P1"));
        app = plus.getApplication();
        settings = plus.getSettingsManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The latitude is nonzero so that the first test can wait on settings.getGeoInfo() until
        // the location has been read.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // A device without a SIM answers "" (Robolectric's default is null).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        // A program in "fg" while the app shows and in "bg" while it is hidden.
        server.putCampaign(9, "t9", null, "<sm version=\"1.1\" initial=\"fg\"><states>"
                + "<state id=\"fg\">" + SHOWN + "false\" target=\"bg\"/></state>"
                + "<state id=\"bg\">" + SHOWN + "true\" target=\"fg\"/></state></states></sm>");
        Bundle b = new Bundle();
        // The cid and tkn must match the campaign put on the stub server above, so that the SDK
        // finds the program there.
        b.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cid\":9,\"ct\":2,\"cmd\":1,\"tkn\":\"t9\"}");
        AudiencePlus.Messaging.onMessageReceived(b);
        // The message's handling is finished before any test runs, so program() finds campaign 9's
        // state machine in place.
        TestSdk.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Intents of the services of that class started since the last call (others are dropped). */
    List<Intent> started(Class<?> cls) {
        // Every started service is taken off the queue, and the ones of other classes are lost, so
        // a later call for another class sees none of them.
        List<Intent> found = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(cls.getName()))
                found.add(i);
        return found;
    }

    static String program() {
        // The state machine is used without a null check, so this relies on setUp having loaded
        // campaign 9.
        return SMManager.getInstance().getStateMachine(9).getCurrentStateID();
    }

    static ActivityController<Activity> resumed() {
        // Going through create, start and resume fires the lifecycle callbacks the SDK listens to;
        // pausing the returned controller starts the background delay.
        return Robolectric.buildActivity(Activity.class).create().start().resume();
    }

    @Test
    public void foregroundCountsAnOpeningAndBackgroundLogsTheSessionEnd() throws Exception {
        AudiencePlus.Messaging.onTokenRefresh("reg-1");
        int opened = settings.getAppOpenCounter();
        // Discards the log services started by the token refresh, so the checks below see only the
        // ones the opening starts.
        started(APLogService.class);

        ActivityController<Activity> activity = resumed();
        // The counter and its post are checked only after the location has been stored.
        TestSdk.await(() -> settings.getGeoInfo().latitude != 0);
        assertEquals(opened + 1, settings.getAppOpenCounter());
        // The counter post carries the registration id from onTokenRefresh and the counter as it
        // is after this opening.
        Map<String, String> info = server.forms("sdk/app/counter/P1").get(0);
        assertEquals("reg-1", info.get("reg-id"));
        assertEquals(String.valueOf(opened + 1), info.get("open-app-counter"));
        List<Intent> logs = started(APLogService.class);
        assertEquals(1, logs.size());
        assertNull(logs.get(0).getExtras()); // a flush
        assertEquals("fg", program());

        // The foreground time is taken from the clock, so advancing it 1500 ms before the pause
        // gives the duration checked below.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.pause();
        // Idling 199 ms and then 1 ms shows that the session end is logged exactly 200 ms after
        // the pause, not before.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertTrue(started(APLogService.class).isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        logs = started(APLogService.class);
        assertEquals(1, logs.size());
        assertEquals(APLogInfo.TYPE_SESSION_END, logs.get(0).getExtras().getInt("status"));
        assertEquals(1500, logs.get(0).getExtras().getLong("duration"));
        assertEquals("bg", program());
    }

    @Test
    public void resumeWithin200msKeepsTheSessionAndItsForegroundTime() throws Exception {
        ActivityController<Activity> first = resumed();
        // The counter is read after the first resume, so an unchanged value shows that the second
        // resume did not count a new opening.
        int opened = settings.getAppOpenCounter();
        started(APLogService.class);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        first.pause();
        // The second resume comes 100 ms after the pause, inside the 200 ms delay, so the pending
        // session end is dropped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ActivityController<Activity> second = resumed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(started(APLogService.class).isEmpty());
        assertEquals(opened, settings.getAppOpenCounter());
        assertTrue(server.forms("sdk/app/counter/P1").isEmpty()); // not registered: no session info
        assertEquals("fg", program());

        second.pause();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        List<Intent> logs = started(APLogService.class);
        assertEquals(1, logs.size());
        // 1500 = 1000 ms before the first pause + 500 ms after the second resume; neither the 100
        // ms between the pause and the resume nor the 200 ms after the last pause are counted.
        assertEquals(1500, logs.get(0).getExtras().getLong("duration"));
        assertEquals("bg", program());
    }

    /**
     * Drains the started services like started(); the -1 default means a log without a status
     * never counts as a start.
     */
    int sessionStarts() {
        int n = 0;
        for (Intent i : started(APLogService.class))
            n += i.getExtras().getInt("status", -1) == APLogInfo.TYPE_SESSION_START ? 1 : 0;
        return n;
    }

    @Test
    public void firstActivityRegistersThroughTheDeclaredServiceAndARefreshRegistersAgain() throws Exception {
        // The activity is only created, not resumed, and its creation alone starts the
        // registration service.
        Robolectric.buildActivity(Activity.class).create();
        Intent start = started(APRegistrationIntentService.class).get(0);
        // An IntentService handles its intent on its own thread: the host's part, done here in place.
        Robolectric.buildService(APRegistrationIntentService.class, start).create().get().onHandleIntent(start);
        assertTrue(AudiencePlus.getRegistrationID().startsWith("iid-"));
        // Storing the id from the registration service starts exactly one session.
        assertEquals(1, sessionStarts());

        // The listener service clears the stored id and starts registration again, with exactly
        // one intent.
        Robolectric.buildService(APInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals("", AudiencePlus.getRegistrationID());
        assertEquals(1, started(APRegistrationIntentService.class).size());

        // Without the registration service, the Firebase token is taken.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, APRegistrationIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Robolectric.buildActivity(Activity.class).create();
        // With the component disabled, creating an activity starts no registration service, yet an
        // id is still set.
        assertTrue(started(APRegistrationIntentService.class).isEmpty());
        assertTrue(AudiencePlus.getRegistrationID().startsWith("fiid-"));
    }

    @Test
    public void storedIdHoldsOnlyForItsAppVersionAndOnlyANonBlankIdStartsASession() throws Exception {
        AudiencePlus.Messaging.onTokenRefresh("reg-1");
        assertEquals("reg-1", AudiencePlus.getRegistrationID());
        // Raising the installed versionCode makes the id stored for the old version read back as
        // "".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        assertEquals("", AudiencePlus.getRegistrationID());
        // A blank id makes the next activity creation start registration again.
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(1, started(APRegistrationIntentService.class).size());

        AudiencePlus.Messaging.onTokenRefresh("reg-2");
        assertEquals("reg-2", AudiencePlus.getRegistrationID());
        AudiencePlus.Messaging.onTokenRefresh(" ");
        assertEquals("", AudiencePlus.getRegistrationID());
        // The earlier intents were drained above, so the one start counted here comes from
        // "reg-2"; the blank " " is not stored and starts none.
        assertEquals(1, sessionStarts());
    }
}
