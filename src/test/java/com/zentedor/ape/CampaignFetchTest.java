/*
 * Tests campaign content fetched from the test server. The SDK sends a form request to the
 * campaign path, decrypts with the pushed key when there is one, prefetches images, stores the
 * campaign, then shows, schedules or runs it according to ct. Each test starts a fresh server and
 * SDK with product id P1, which appears in every server path. push sends an add command and idles
 * so the fetch is finished before assertions. The last tests call APBackEndUtil and the campaign
 * database directly.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zentedor.ape.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

/** Campaigns fetched from the server; each campaign is put on the server before its push. */
@RunWith(RobolectricTestRunner.class)
public class CampaignFetchTest {
    private StubServer server;
    private AudiencePlus plus;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        plus = TestSdk.init(new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * This is a real encoded 2x2 PNG, so the prefetched image decodes and loadBitmap returns a
     * bitmap.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Pushes an add command (cmd 1) with the given fields. */
    static void push(String fields) {
        Bundle data = new Bundle();
        // fields is pasted after cmd, so callers pass comma-separated JSON members without braces.
        data.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cmd\":1," + fields + "}");
        AudiencePlus.Messaging.onMessageReceived(data);
        TestSdk.idle();
    }

    private String shownTitle(int cid) {
        NotificationManager nm = (NotificationManager) plus.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under the campaign id. If none was posted, this throws a
        // NullPointerException and the test fails.
        return shadowOf(nm).getNotification(cid).extras.getString("android.title");
    }

    @Test
    public void fetchedNotificationCampaignIsDecryptedPrefetchedSavedAndShown() throws Exception {
        String key = StubServer.newKey();
        server.putImage(77, png());
        // iconid 77 matches the image put on the server above, so the fetched notification leads
        // to an image request under the same campaign and token.
        server.putCampaign(5, "tk", key, "{\"nid\":1,\"title\":\"Hello\",\"text\":\"World\",\"iconid\":\"77\"}");

        // The stop lies far in the future, which keeps the campaign inside its window so it is
        // fetched.
        push("\"cid\":5,\"ct\":0,\"tkn\":\"tk\",\"key\":\"" + key + "\",\"algo\":\"AES\",\"stop\":\"2099-01-01T00:00:00Z\"");

        // The campaign path is built from product, campaign id and token: sdk/campaigns/P1/5/tk.
        Map<String, String> form = server.forms("sdk/campaigns/P1/5/tk").get(0);
        assertEquals("P1", form.get("product-id"));
        assertEquals("Android", form.get("os-name"));
        assertTrue(server.requests().contains("GET sdk/images/P1/5/77/tk"));
        assertNotNull(plus.resourceManager.loadBitmap(77));
        assertEquals("tk", plus.campaignManager.getCampaign(5).token);
        assertEquals("Hello", shownTitle(5));
    }

    @Test
    public void delayedCampaignChainsItsNotificationsByAlarms() throws Exception {
        server.putCampaign(6, "d", null, "{\"delay-value\":1,\"delay-type\":2,\"notifications\":["
                + "{\"nid\":1,\"title\":\"First\"},{\"nid\":2,\"title\":\"Second\"}]}");
        // Taken before the push, so the alarm's offset is measured from it.
        long pushed = System.currentTimeMillis();
        push("\"cid\":6,\"ct\":1,\"tkn\":\"d\"");
        assertEquals("First", shownTitle(6));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) plus.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // delay-value 1 with delay-type 2 gives one hour, 3,600,000 ms after the push, with 2
        // seconds of slack for the time the push takes.
        assertEquals(3_600_000, alarm.triggerAtTime - pushed, 2000);
        alarm.operation.send();
        TestSdk.idle();
        assertEquals("Second", shownTitle(6));
        // Once the last of the two notifications is shown, no further alarm is scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void immediateCampaignStartsItsFetchedProgram() throws Exception {
        server.putImage(78, png());
        server.putCampaign(6, "i", null, "<sm version=\"1.1\" initial=\"1\"><states><state id=\"1\"><onentry>"
                + "<execute id=\"com.zentedor.ape.notification.push\"><![CDATA[{\"nid\":3,\"title\":\"Now\",\"iconid\":\"78\"}]]></execute>"
                + "</onentry><transition event=\"e\" target=\"2\"/></state><state id=\"2\"/></states></sm>");
        push("\"cid\":6,\"ct\":2,\"tkn\":\"i\"");
        // With ct 2 the fetched content runs as a program under the campaign id. Its onentry runs
        // at start, so the image and the notification already exist right after the push.
        assertTrue(plus.programManager.containsProgram(6));
        assertNotNull(plus.resourceManager.loadBitmap(78));
        assertEquals("Now", shownTitle(6));
    }

    @Test
    public void scheduledCampaignOutsideItsWindowFetchesNothing() throws Exception {
        server.putCampaign(6, "w", null, "{}");
        // Neither push fetches anything. The first stop has already passed, and in the second the
        // start lies after the stop, so that window is never open.
        push("\"cid\":6,\"ct\":1,\"tkn\":\"w\",\"stop\":\"2020-01-01T00:00:00Z\"");
        push("\"cid\":6,\"ct\":2,\"tkn\":\"w\",\"start\":\"2099-02-01T00:00:00Z\",\"stop\":\"2099-01-01T00:00:00Z\"");
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void contentIsDecryptedWithTheCampaignKeyAndReadPlainWithout() throws Exception {
        String key = "AAAAAAAAAAAAAAAAAAAAAA=="; // fixed, so that the wrong key below surely fails
        server.putCampaign(1, "k", key, "{\"a\":1}");
        server.putCampaign(2, "p", null, "{\"a\":2}");
        // Campaigns built by hand with only a token and an optional key. fetchCampaign returns the
        // plain content, decrypting it only when a key is given.
        APCampaign keyed = new APCampaign(null, null, "k", key, null, 0, 0);
        APCampaign plain = new APCampaign(null, null, "p", null, null, 0, 0);
        assertEquals("{\"a\":1}", APBackEndUtil.fetchCampaign(server.url(), 1, keyed, plus.getProperties()));
        assertEquals("{\"a\":2}", APBackEndUtil.fetchCampaign(server.url(), 2, plain, plus.getProperties()));
        // With a different key decryption fails, and fetchCampaign returns null instead of
        // throwing.
        assertNull(APBackEndUtil.fetchCampaign(server.url(), 1, new APCampaign(null, null, "k", "AQEBAQEBAQEBAQEBAQEBAQ==", null, 0, 0), plus.getProperties()));
        // A task given a URL downloads the content from it.
        assertEquals("{\"a\":1}", new APCampaignFetchTask(1, keyed, server.url() + "sdk/campaigns/P1/1/k") {}.doInBackground());
    }

    @Test
    public void plainHttpBaseGivesNoContentAndTheFallbackGeofence() throws Exception {
        // Changing the scheme to http makes the base plain HTTP. The campaign fetch then gives
        // null, and fetchGeofences gives one geofence of radius 5000 at the given point.
        String http = server.url().replace("https:", "http:");
        assertNull(APBackEndUtil.fetchCampaign(http, 1, new APCampaign(null, null, "k", null, null, 0, 0), plus.getProperties()));
        assertEquals("{\"gf-bc\":{\"longitude\":2.0,\"latitude\":1.5,\"radius\":5000}}",
                APBackEndUtil.fetchGeofences(http, 1.5, 2.0, Collections.singletonList(3), plus.getProperties()));
    }

    @Test
    public void campaignStoreOfTheFirstVersionIsRebuiltOnUpgrade() {
        Context app = plus.getApplication();
        String name = "com.zentedor.ape.campaign.db";
        // Removes any store left from an earlier test, then writes a version-1 table without the
        // notification id columns.
        app.deleteDatabase(name);
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        v1.execSQL("CREATE TABLE campaigns (CID INTEGER PRIMARY KEY, STOP TEXT, START TEXT, TOKEN TEXT, KEY TEXT, ALGO TEXT)");
        v1.setVersion(1);
        v1.close();
        // Opening the store with the helper upgrades it from version 1. Reading back cnid 4 shows
        // that the rebuilt table has that column.
        APCampaignDB db = new APCampaignDB(app);
        assertTrue(db.saveCampaign(9, new APCampaign(null, null, "t", null, null, 0, 4)));
        assertEquals(4, db.getCampaign(9).cnid);
    }
}
