/*
 * Drives one end-to-end scenario of the SDK under Robolectric: it registers, hands push payloads
 * to the listener service, puts campaigns on the test server before each push, fires scheduled
 * alarms by hand, and moves the activity to the background and back. The SDK only starts services
 * and schedules alarms, so runServices and deliver execute those intents. idle drains the main
 * looper after each action, which makes each effect visible before the next step prints it.
 */
package com.zentedor.ape.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zentedor.ape.APGcmListenerService;
import com.zentedor.ape.AudiencePlus;
import com.zentedor.ape.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Runs the example app under Robolectric, doing the host's part (delivering pushes, running the
 * services the SDK starts, firing alarms, moving the app to the background and back), and prints
 * what each step gave back. Run it with: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    /**
     * This is the application Robolectric built from ExampleApp, so its onCreate has already
     * started the server and initialised the SDK.
     */
    private final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void run() throws Exception {
        StubServer server = ExampleApp.server;
        // The host runs the SDK's AsyncTasks in place, so each step's result is there once the
        // main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Example");
        // The controller is kept so the activity can later be paused, stopped and resumed, and so
        // popups started from it can be read.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        runServices();
        step("registration id", AudiencePlus.getRegistrationID());

        // Inline campaign (cmd 0): the notification travels in the payload itself, so no server
        // request is made for it.
        push("{\"v\":\"1.0\",\"cid\":1,\"cmd\":0,\"ct\":0,\"notification\":{\"nid\":11,\"title\":\"Hello\","
                + "\"text\":\"Inline campaign\",\"mc\":true,\"ba\":[{\"caption\":\"Visit\",\"type\":2,"
                + "\"value\":\"https://example.com/\"}]}}");
        step("inline campaign, status bar", titles());

        // The campaign is stored encrypted with this key, and the push carries the same key so the
        // SDK can decrypt what it fetches.
        String key = StubServer.newKey();
        server.putCampaign(2, "t2", key, "{\"nid\":21,\"title\":\"Fetched\",\"text\":\"Popup\",\"ia\":true,\"mc\":true}");
        push("{\"v\":\"1.0\",\"cid\":2,\"cmd\":1,\"ct\":0,\"tkn\":\"t2\",\"key\":\"" + key + "\"}");
        Intent popup = shadowOf(activity.get()).getNextStartedActivity();
        step("fetched campaign, popup", popup == null ? "none" : popup.getComponent().getShortClassName());

        // Worked value: delay-value 1 with delay-type 2 schedules the second notification one hour
        // on, 3,600,000 ms. Divided by 60,000 that prints 60 minutes, or 59 through integer
        // division if the clock has moved past the scheduling time.
        server.putCampaign(3, "t3", null, "{\"delay-value\":1,\"delay-type\":2,\"notifications\":["
                + "{\"nid\":31,\"title\":\"Delayed 1\",\"text\":\"now\"},{\"nid\":32,\"title\":\"Delayed 2\",\"text\":\"an hour later\"}]}");
        push("{\"v\":\"1.0\",\"cid\":3,\"cmd\":1,\"ct\":1,\"tkn\":\"t3\"}");
        // Both notifications of campaign 3 are posted under id 3, so after the alarm the second
        // one replaces the first.
        step("delayed campaign, first", title(3));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        step("delayed campaign, alarm in minutes", alarm == null ? "none" : (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000);
        if (alarm != null) {
            // Nothing advances the alarm clock here, so the alarm's PendingIntent is sent by hand.
            // idle then lets the SDK post the next notification.
            alarm.operation.send();
            idle();
        }
        step("delayed campaign, after the alarm", title(3));

        // Immediate campaign (ct 2): the content is a state-machine program whose initial state's
        // onentry executes a notification push.
        server.putCampaign(4, "t4", null, "<sm version=\"1.1\" initial=\"1\"><states><state id=\"1\"><onentry>"
                + "<execute id=\"com.zentedor.ape.notification.push\"><![CDATA[{\"nid\":41,\"title\":\"Program\","
                + "\"text\":\"From the immediate campaign\"}]]></execute></onentry></state></states></sm>");
        push("{\"v\":\"1.0\",\"cid\":4,\"cmd\":1,\"ct\":2,\"tkn\":\"t4\"}");
        step("immediate campaign, program notification", title(4));

        step("message center", AudiencePlus.MessageCenter.getSize() + " items, "
                + AudiencePlus.MessageCenter.getUnreadSize() + " unread, first: "
                + AudiencePlus.MessageCenter.getItem(0).getTitle());

        // The inline campaign was posted under campaign id 1, and its first action is the Visit
        // button from ba.
        Notification inline = shadowOf(nm).getNotification(1);
        // The button's PendingIntent names a service component, so its saved intent is run through
        // deliver, as a tap would run it.
        Intent tap = shadowOf(inline.actions[0].actionIntent).getSavedIntent();
        deliver(tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        step("tap 'Visit'", opened == null ? "nothing opened" : opened.getAction() + " " + opened.getData());

        // The app stays in the background for one simulated second, so the background handling
        // runs before it returns.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.start().resume();
        idle();
        runServices();
        step("background and back, counter form", server.forms("sdk/app/counter/example"));
        // The log lines reach the server asynchronously, so this polls for at most 10 real seconds
        // until two receiver.php lines arrive, idling the looper each round.
        long end = System.currentTimeMillis() + 10_000;
        while (server.logLines("receiver.php").size() < 2 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        step("log lines received", server.logLines("receiver.php").size());
        server.stop();
    }

    /**
     * The payload goes in the com.zentedor.ape extra and gets one start command, the way a push is
     * delivered to the listener service.
     */
    private void push(String payload) throws Exception {
        Intent intent = new Intent(app, APGcmListenerService.class).putExtra("com.zentedor.ape", payload);
        Robolectric.buildService(APGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Runs the services the SDK started, as the device would. */
    private void runServices() throws Exception {
        Intent intent;
        // A delivered service may start further services; this loop picks those up too, until the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (android.app.IntentService.class.isAssignableFrom(cls)) {
            Service service = Robolectric.buildService(cls, intent).create().get();
            // onHandleIntent is protected, so it is looked up on IntentService and made
            // accessible.
            java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the title of the notification posted under this id, or "none".
     */
    private String title(int cid) {
        Notification n = shadowOf(nm).getNotification(cid);
        return n == null ? "none" : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications())
            sb.append(sb.length() == 0 ? "" : ", ").append(n.extras.getString(Notification.EXTRA_TITLE));
        return sb.toString();
    }

    private static void step(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }
}
