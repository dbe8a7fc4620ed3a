/*
 * Tests the settings an app makes through AudiencePlus: custom properties resolved in notification
 * text, the push subscription switch, and the debug logger. Each test starts a fresh SDK through
 * TestSdk with local URLs that nothing here serves, so no test needs a server. Posted
 * notifications are read from the shadow NotificationManager. tearDown clears the logger, which is
 * set through a static call and would otherwise carry into later tests.
 */
package com.zentedor.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentedor.ape.debug.APDebug;
import com.zentedor.ape.debug.android.APAndroidLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What an app sets: its properties, the push subscription, a debug logger. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Application app;
    private ShadowNotificationManager statusBar;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.init(new AudiencePlusSetup("sender", "https://127.0.0.1:9/", "https://127.0.0.1:9/",
                android.R.drawable.ic_dialog_info, "P1")).getApplication();
        statusBar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        APDebug.setLogger(null);
    }

    /** A push message carrying an inline notification campaign. */
    static void notification(int cid, String title, String text) {
        Bundle b = new Bundle();
        // The notification id equals the campaign id, so tests find it with getNotification(cid).
        // Title and text are pasted into the JSON unescaped, so they must not contain quotes.
        b.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cid\":" + cid + ",\"ct\":0,\"cmd\":0,\"notification\":"
                + "{\"nid\":" + cid + ",\"title\":\"" + title + "\",\"text\":\"" + text + "\"}}");
        AudiencePlus.Messaging.onMessageReceived(b);
        // idle makes the queued handling finish before the caller asserts.
        TestSdk.idle();
    }

    /** Subscription values of the delayed logs handed to APLogService since the last call. */
    List<Boolean> delayedLogs() {
        List<Boolean> logs = new ArrayList<>();
        Intent i;
        // This consumes the started-service queue, so each call sees only services started since
        // the previous call. Intents without extras or with another status are skipped.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getExtras() != null && i.getExtras().getInt("status") == APLogInfo.TYPE_DELAYED)
                logs.add(i.getExtras().getBoolean("subscription"));
        return logs;
    }

    @Test
    public void addedAndDefaultPropertiesResolveInNotificationTitleAndText() {
        AudiencePlus.Properties.add("user.name", new AudiencePlus.Properties.Property() {
            @Override
            public String getValue() {
                return "Ann";
            }
        });
        // Unknown placeholders resolve to empty text. product-id resolves to P1 from the setup and
        // ${nothing} to nothing, which gives "P1/.".
        notification(1, "Hi ${user.name}", "${com.zentedor.ape.product-id}/${nothing}.");

        Bundle posted = statusBar.getNotification(1).extras;
        assertEquals("Hi Ann", posted.getString(Notification.EXTRA_TITLE));
        assertEquals("P1/.", posted.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void onlyARealSubscriptionChangeSendsOneDelayedLog() {
        // Subscription starts enabled, so enabling it again is no change and sends no log, even
        // after five seconds.
        assertTrue(AudiencePlus.isPushNotificationEnabled());
        AudiencePlus.enablePushNotification(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(delayedLogs().isEmpty());

        AudiencePlus.enablePushNotification(false);
        assertFalse(AudiencePlus.isPushNotificationEnabled());
        // The delayed log is due five seconds after the change: at 4999 ms nothing has started,
        // and one more millisecond releases exactly one log, with subscription false.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertTrue(delayedLogs().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of(false), delayedLogs());
    }

    @Test
    public void disabledSubscriptionStoresNotificationsWithoutPostingThem() {
        AudiencePlus.enablePushNotification(false);
        // With the subscription off, the notification is still kept in the message center but is
        // not posted to the status bar.
        notification(2, "Stored", "only");
        assertNull(statusBar.getNotification(2));
        assertEquals("Stored", AudiencePlus.MessageCenter.getItem(0).getTitle());
    }

    /** Debug lines of a fresh initialise, which writes one when it builds its Play services client. */
    static List<ShadowLog.LogItem> linesOfAnInitialise() throws Exception {
        ShadowLog.clear();
        // Null URLs and icon 0 are still enough for initialise to build its Play services client,
        // whose constructor writes the one debug line checked.
        TestSdk.init(new AudiencePlusSetup("sender", null, null, 0, "P1"));
        return ShadowLog.getLogsForTag("APE");
    }

    @Test
    public void debugLinesReachAndroidLogOnlyWhileAnAndroidLoggerIsSet() throws Exception {
        // No logger is set at first (tearDown resets it), so an initialise writes nothing under
        // the APE tag.
        assertTrue(linesOfAnInitialise().isEmpty());
        APDebug.setLogger(new APAndroidLog());
        List<ShadowLog.LogItem> lines = linesOfAnInitialise();
        assertEquals(1, lines.size());
        assertEquals(Log.DEBUG, lines.get(0).type);
        assertEquals("APGoogleApiClient:constructor", lines.get(0).msg);
        // Setting null removes the logger, after which an initialise logs nothing again.
        APDebug.setLogger(null);
        assertTrue(linesOfAnInitialise().isEmpty());
    }
}
