/*
 * Runs campaign programs, XML state machines whose states execute SDK actions on entry, as pushes
 * deliver them, and checks what each action does on the Android side: notifications, countdowns,
 * alarms, proximity alerts and geofence tracking. Helpers build the XML, push a campaign that the
 * stub server serves, find and fire alarms by program and alarm id, and restart the SDK over the
 * same files. A location shadow records proximity alerts so that a test can send one back as the
 * system would.
 */
package com.zentedor.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.stub.StubServer;
import com.zentedor.ape.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProgramsTest.ProximityAlerts.class)
public class ProgramsTest {
    /** Robolectric keeps no proximity alerts: the host's part, kept here as the system would. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, so it is shared by all tests; setUp clears it. Alerts are added and removed by
         * their PendingIntent.
         */
        static final List<PendingIntent> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent intent) {
            alerts.add(intent);
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
        }
    }

    /** Custom event arguments as an app writes them: conditions read these fields. */
    public static class Buy extends AudiencePlusEventArgs {
        public final int amount;

        Buy(int amount) {
            this.amount = amount;
        }
    }

    /**
     * Prefix of the execute ids and of the SDK's own event names.
     */
    private static final String P = "com.zentedor.ape.";
    private StubServer server;
    private AudiencePlusSetup setup;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // A drawable resource id is passed where the other tests pass 0; this test posts
        // notifications.
        setup = new AudiencePlusSetup("sender", server.url(), server.url(), android.R.drawable.ic_dialog_info, "P1");
        app = TestSdk.init(setup).getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ProximityAlerts.alerts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String exec(String name, String args) {
        // CDATA lets the JSON arguments go in without XML escaping.
        return "<execute id=\"" + P + name + "\"><![CDATA[" + args + "]]></execute>";
    }

    static String state(String id, String entry, String transitions) {
        return "<state id=\"" + id + "\"><onentry>" + entry + "</onentry>" + transitions + "</state>";
    }

    static String on(String event, String cond, String target) {
        // An empty cond is used for transitions that take the event unconditionally.
        return "<transition event=\"" + event + "\" cond=\"" + cond + "\" target=\"" + target + "\"/>";
    }

    static String sm(String... states) {
        // Every program starts in state "a".
        return "<sm version=\"1.1\" initial=\"a\"><states>" + String.join("", states) + "</states></sm>";
    }

    /** A push message with a campaign command, as the messaging services hand it on. */
    static void message(String fields) {
        Bundle b = new Bundle();
        b.putString("com.zentedor.ape", "{\"v\":\"1.0\"," + fields + "}");
        // Every payload sent here must be accepted; the idle lets its handling finish before the
        // test goes on.
        assertTrue(AudiencePlus.Messaging.onMessageReceived(b));
        TestSdk.idle();
    }

    /** An immediate campaign: the campaign server serves the program. */
    void push(int cid, String program, String extra) {
        server.putCampaign(cid, "t" + cid, null, program);
        // The token "t" + cid goes both to the server and into the message, so the two match.
        message("\"cid\":" + cid + ",\"ct\":2,\"cmd\":1,\"tkn\":\"t" + cid + "\"" + extra);
    }

    static boolean running(int cid) {
        return SMManager.getInstance().containsStateMachine(cid);
    }

    static String current(int cid) {
        // null when the program is not running, and also while it is held unstarted.
        return running(cid) ? SMManager.getInstance().getStateMachine(cid).getCurrentStateID() : null;
    }

    static boolean stored(int cid) {
        // stored asks the SDK's program manager, while running asks SMManager, so a test can check
        // both that a program stopped and that it was removed.
        return AudiencePlus.getInstance().programManager.containsProgram(cid);
    }

    /** The app process ends and starts again: same files, new SDK singletons, a new initialise. */
    void restart() throws Exception {
        // The old instance's callbacks and receivers are removed so that only the new one reacts
        // after the restart.
        app.unregisterActivityLifecycleCallbacks(AudiencePlus.getInstance());
        shadowOf(app).clearRegisteredReceivers();
        TestSdk.fresh();
        AudiencePlus.initialize(app, setup);
    }

    ScheduledAlarm alarm(int cid, int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms are matched on the program id and alarm id extras of their saved intent.
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra(APProgramAlarmReceiver.EXTRA_PROGRAMID, 0) == cid && i.getIntExtra(APProgramAlarmReceiver.EXTRA_ALARMID, 0) == id)
                return a;
        }
        return null;
    }

    void fire(int cid, int id) {
        alarms.fireAlarm(alarm(cid, id));
        TestSdk.idle();
    }

    @Test
    public void programRunsEachExecutableThroughTheHost() throws Exception {
        // Program 3 goes a to b when countdown 7 ends after 1000 ms, b to c on alarm 5, c to d
        // when proximity alert 6 is entered, and d has no transitions.
        push(3, sm(
                state("a", exec("notification.push", "{\"nid\":11,\"title\":\"Hello\"}")
                        + exec("countdown.start", "{\"id\":7,\"duration\":1000}") + exec("log", "{}"),
                        on(P + "countdown.elapsed", "id == 7", "b")),
                state("b", exec("alarm.create", "{\"id\":5,\"days\":\"1\"}") + exec("geofence.action.start", "{}")
                        + exec("proximity-alert.create", "{\"id\":6,\"latitude\":1.5,\"longitude\":2.5,\"radius\":100}"),
                        on(P + "alarm.triggered", "id == 5", "c")),
                state("c", exec("alarm.create", "{\"id\":8,\"days\":\"2\"}"),
                        on(P + "proximity-alert.triggered", "id == 6 AND entering == true", "d")),
                state("d", exec("alarm.destroy", "{\"id\":8}") + exec("proximity-alert.destroy", "{\"id\":6}")
                        + exec("geofence.action.stop", "{}"), "")), "");

        // Its countdown of 30 days never ends during the test, so program 10 stays in "a" while
        // program 3 moves on.
        push(10, sm(state("a", exec("countdown.start", "{\"id\":1,\"duration\":2592000000}"), // 30 days
                on(P + "countdown.elapsed", "", "b")), state("b", "", "")), "");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found under id 3, the campaign id, not under the nid 11 in its
        // arguments.
        assertEquals("Hello", shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        // 999 ms and then 1 ms show that the countdown ends exactly at 1000 ms.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("a", current(3));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("b", current(3));
        assertEquals("a", current(10));
        assertTrue(AudiencePlus.Geofence.getTrackedCampaigns().contains(3));
        assertEquals(1, ProximityAlerts.alerts.size());

        fire(3, 5);
        assertEquals("c", current(3));
        // Entering "c" created alarm 8.
        assertNotNull(alarm(3, 8));

        // The recorded PendingIntent is sent with entering set to true; state "d" then removes
        // alarm 8, alert 6 and the geofence tracking, and the program ends and is removed.
        ProximityAlerts.alerts.get(0).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        TestSdk.idle();
        assertFalse(running(3));
        assertFalse(stored(3));
        assertNull(alarm(3, 8));
        assertTrue(ProximityAlerts.alerts.isEmpty());
        assertFalse(AudiencePlus.Geofence.getTrackedCampaigns().contains(3));
    }

    @Test
    public void alarmsTakeEachDateFormAndReservedIdsStartAndStopTheProgram() throws Exception {
        // The campaign starts one day from now and stops one day after that.
        long day = 86_400_000L;
        Date start = new Date(new Date().getTime() + day), stop = new Date(start.getTime() + day);
        push(6, sm(state("a", exec("alarm.create", "{\"id\":1,\"date\":\"2030-01-02T03:04:05Z\"}")
                        + exec("alarm.create", "{\"id\":3,\"days\":\"1\",\"time\":\"08:30:00\"}")
                        + exec("alarm.create", "{\"id\":4,\"date\":\"2000-01-01T00:00:00Z\"}"), on("x", "", "a"))),
                ",\"start\":\"" + DateUtils.format(start, DateUtils.Zone.LOCAL) + "\",\"stop\":\"" + DateUtils.format(stop, DateUtils.Zone.UTC) + "\"");

        // Held unstarted until its campaign starts (alarm 201); its end is alarm 202.
        assertTrue(running(6));
        assertNull(current(6));
        // The comparison is in whole seconds, so any part of a second lost in the formatted date
        // does not matter.
        assertEquals(start.getTime() / 1000, alarm(6, 201).triggerAtTime / 1000);
        assertEquals(stop.getTime() / 1000, alarm(6, 202).triggerAtTime / 1000);

        fire(6, 201);
        assertEquals("a", current(6));
        // An absolute date is scheduled to the millisecond.
        assertEquals(DateUtils.parse("2030-01-02T03:04:05Z").getTime(), alarm(6, 1).triggerAtTime);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        // "days" 1 with "time" 08:30:00 gives tomorrow at 08:30:00 local time.
        assertEquals(at.getTimeInMillis() / 1000, alarm(6, 3).triggerAtTime / 1000);
        // A date in the past is scheduled for about now, within 5 s.
        assertTrue(Math.abs(alarm(6, 4).triggerAtTime - new Date().getTime()) < 5000); // past: now

        // Alarm 202 ends the program and also removes it from storage.
        fire(6, 202);
        assertFalse(running(6));
        assertFalse(stored(6));

        // A date that cannot be read removes the program.
        push(7, sm(state("a", exec("alarm.create", "{\"id\":9,\"date\":\"soon\"}"), on("x", "", "a"))), "");
        assertFalse(running(7));
        assertFalse(stored(7));
        assertNull(alarm(7, 9));
    }

    @Test
    public void customEventsMoveProgramsThatTheNextInitialiseRestoresUntilTheyEnd() throws Exception {
        // The program goes a to b on shop.buy when amount >= 10, b to c on go, and c has no
        // transitions.
        String program = sm(state("a", "", on("shop.buy", "amount >= 10", "b")), state("b", "", on("go", "", "c")), state("c", "", ""));
        push(4, program, "");
        push(5, program, "");
        // A final first state ends the program at once: it is not kept.
        push(8, sm(state("a", exec("log", "{}"), "")), "");
        assertFalse(stored(8));
        // 5 fails the condition and shop.sell matches no transition, so program 4 stays in "a".
        AudiencePlus.CustomEvent.send("shop.buy", new Buy(5));
        AudiencePlus.CustomEvent.send("shop.sell", new Buy(50));
        assertEquals("a", current(4));
        AudiencePlus.CustomEvent.send("shop.buy", new Buy(50));
        assertEquals("b", current(4));

        // After the restart both programs are back in the states they held before it.
        restart();
        assertEquals("b", current(4));
        assertEquals("b", current(5));
        // A removal command for campaign 5 leaves program 4 running.
        message("\"cid\":5,\"cmd\":4");
        assertFalse(running(5));
        assertFalse(stored(5));
        // The go transition has no condition, so plain arguments are enough; reaching "c" ends
        // program 4.
        AudiencePlus.CustomEvent.send("go", new AudiencePlusEventArgs());
        assertFalse(running(4));
        assertFalse(stored(4));

        // A waiting program whose campaign's end date passes while the app is not running.
        push(9, program, ",\"stop\":\"2099-01-01T00:00:00Z\"");
        APCampaign c = AudiencePlus.getInstance().campaignManager.getCampaign(9);
        // The stored campaign is rewritten with new Date(0) as its first date, keeping its start,
        // token and keys, so its end already lies in the past at the next initialise.
        new APCampaignDB(app).saveCampaign(9, new APCampaign(new Date(0), c.start, c.token, c.key, c.algo, c.pnid, c.cnid));
        restart();
        // Programs 4 and 5 ended before the restart and must not come back with it.
        assertFalse(running(4) || running(5));
        assertFalse(running(9) || stored(9));
    }
}
