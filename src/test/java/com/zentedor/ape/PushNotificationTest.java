/*
 * Drives the SDK's push pipeline end to end under Robolectric. Each test builds the SDK through
 * init and feeds JSON payloads through push, which wraps them in a Bundle and idles the loopers.
 * Results are then read from the shadow NotificationManager, from started services (logs and
 * actions) and from started activities (popups). Action PendingIntents are unwrapped with saved
 * and run by building APNotificationActionService directly. Popups are built from the next started
 * activity intent. Message center, badge and program checks read the same static SDK state, so
 * assertions depend on the order of pushes and actions within a test.
 */
package com.zentedor.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zentedor.ape.AudiencePlus.MessageCenter;
import com.zentedor.ape.AudiencePlus.Messaging;
import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.stub.StubServer;
import com.zentedor.ape.ui.badge.APBadge;
import com.zentedor.ape.ui.badge.APBadgeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 3-6: push message in, status-bar notification, in-app popup, actions, message center and badge. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Passed to the setup as the notification icon; the tests compare it with the status-bar small
     * icon and with the popup's image.
     */
    private static final int ICON = android.R.drawable.ic_dialog_info;
    /**
     * Registered as the launcher activity by launchActivity; the badge intents and the
     * launch-intent fallback are expected to name it.
     */
    private static final String MAIN = "com.example.Main";
    private AudiencePlus plus;
    private Application app;
    private NotificationManager nm;
    /**
     * Keeps every drained service, because getNextStartedService consumes each one; without this
     * list, lastLog and logCount would only see services started since the previous drain.
     */
    private final List<Intent> started = new ArrayList<>();

    /**
     * Only its ComponentName is compared when a component action opens it, so it needs no body.
     */
    public static class Target extends Activity {
    }

    /**
     * Given notifications-enabled meta-data of false in the pending-popup test, so the SDK must
     * not show a popup over it.
     */
    public static class OptOut extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // The content URL is a placeholder here; the big-picture test calls init again with a
        // running stub server.
        init("https://content.example");
    }

    private void init(String serverUrl) throws Exception {
        // Replaces plus, app and nm on every call, so calling init a second time within a test
        // stands for an app restart over the same files directory.
        plus = TestSdk.init(new AudiencePlusSetup("sender", "https://logs.example", serverUrl, ICON, "P1"));
        app = plus.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * The SDK recognises its messages by the "com.zentedor.ape" key. Single quotes are swapped for
     * double quotes so payloads can be written inline. For example, cid 5 with "{'nid':51}"
     * becomes {"v":"1.0","cid":5,"cmd":0,"ct":0,"notification":{"nid":51}}.
     */
    private static Bundle message(int cid, String notification) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zentedor.ape",
                ("{'v':'1.0','cid':" + cid + ",'cmd':0,'ct':0,'notification':" + notification + "}").replace('\'', '"'));
        return bundle;
    }

    private static void push(int cid, String notification) {
        // True means the SDK claimed the message; the idle lets queued work post notifications and
        // logs before the caller asserts.
        assertTrue(Messaging.onMessageReceived(message(cid, notification)));
        TestSdk.idle();
    }

    private Notification bar(int cid) {
        // Notifications are looked up by campaign id rather than nid; the result is null when none
        // was posted or when it was cancelled.
        return shadowOf(nm).getNotification(cid);
    }

    private static Intent saved(PendingIntent intent) {
        // Returns the Intent wrapped inside the PendingIntent so it can be inspected or handed to
        // runAction.
        return shadowOf(intent).getSavedIntent();
    }

    /** Services started so far: logs (with a "status") and actions. */
    private List<Intent> started() {
        // Drains until null so each service is copied into started exactly once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i);
        return started;
    }

    private Bundle lastLog() {
        // Action intents are started services too, so this is only a log when called straight
        // after the step that logs.
        return started().get(started.size() - 1).getExtras();
    }

    private int logCount(int status) {
        // The -1 default keeps intents without a "status" extra, such as action intents, out of
        // every count.
        return (int) started().stream().filter(i -> i.getIntExtra("status", -1) == status).count();
    }

    private static void runAction(Intent intent) {
        // Runs the action service synchronously with start id 1, then idles so the logs,
        // cancellations and activity starts it causes are visible.
        assertEquals(APNotificationActionService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(APNotificationActionService.class, intent).create().startCommand(0, 1);
        TestSdk.idle();
    }

    private ActivityController<APNotificationActivity> popup() {
        // Consumes the next started activity and fails unless it is the popup, so tests drain
        // unrelated starts first. setup takes it through create, start and resume, which builds
        // its views.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(APNotificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(APNotificationActivity.class, intent).setup();
    }

    private static ActivityController<Activity> host() {
        // A plain resumed Activity puts the app in the foreground, which the in-app popup tests
        // need before the popup can start.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Depth-first walk that adds matches in pre-order, so the indexes the tests use, such as the
     * third TextView, follow layout order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        // Starting at the decor view also includes views outside the content frame.
        return views(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        views(activity, TextView.class).forEach(v -> texts.add(v.getText().toString()));
        return texts;
    }

    private static void press(View view) {
        // A down then up at (1,1) goes through the view's own touch handling, so a click only
        // fires if the view accepts touches the way a user's would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** After the last activity paused; a device names its SIM operator, which the session-end log reads. */
    private void toBackground() {
        // The 200 ms advance of the main looper lets work scheduled at pause run; the assertion
        // then confirms the SDK has switched to background.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(plus.lifetimeManager.isInBackground());
    }

    /** Program states entered, as "pid:state". */
    private static List<String> programStates() {
        List<String> states = new ArrayList<>();
        // Registers a listener on the SMManager singleton that records only current-state changes.
        // The returned list keeps growing, so it must be taken before the program is driven.
        SMManager.getInstance().addListener(new SMManager.Listener() {
            public void onExecute(int smId, String state, String body) { }
            public void onRemoved(int smId) { }
            public void onCurrentStateChanged(int smId, String from, String to) {
                states.add(smId + ":" + to);
            }
        });
        return states;
    }

    /** The one notification stored in the app's files. */
    private APNotification stored() throws Exception {
        // Fails unless exactly one .ntf file exists, then parses its first line.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".ntf"));
        assertEquals(1, files.length);
        return APNotification.fromJson(Files.readAllLines(files[0].toPath()).get(0));
    }

    @Test
    public void pushMessageReachesCampaignStoreAndNotificationsThroughEveryEntryPoint() {
        // Four entry points: the Bundle overload, the RemoteMessage overload, the Firebase
        // service, and the listener service whose "from" equals the sender id given in setup.
        // Distinct cids keep them from overwriting one another.
        assertTrue(Messaging.onMessageReceived(message(1, "{'nid':11}")));
        assertTrue(Messaging.onMessageReceived(new RemoteMessage(message(2, "{'nid':21,'title':'Two'}"))));
        Robolectric.buildService(APFirebaseMessagingService.class, new Intent().putExtras(message(3, "{'nid':31}")))
                .create().startCommand(0, 1);
        Robolectric.buildService(APGcmListenerService.class, new Intent().putExtras(message(4, "{'nid':41}"))
                .putExtra("from", "sender")).create().startCommand(0, 1);
        // One idle after all four deliveries lets every queued step finish before the checks.
        TestSdk.idle();

        for (int cid = 1; cid <= 4; cid++) {
            assertNotNull(plus.campaignManager.getCampaign(cid));
            assertNotNull(bar(cid));
        }
        assertEquals(4, logCount(8)); // received
        assertEquals(4, logCount(2)); // new notification id against the campaign's previous one

        // Without the SDK's key the message is not the SDK's; malformed JSON is taken but changes nothing.
        Bundle other = new Bundle();
        other.putString("other", "{}");
        assertFalse(Messaging.onMessageReceived(other));
        assertFalse(Messaging.onMessageReceived(new RemoteMessage(other)));
        // The payload is cut off before its closing brace, yet onMessageReceived still returns
        // true because the key is present; no campaign 5 appears and the notification count stays
        // at 4.
        Bundle malformed = new Bundle();
        malformed.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cid\":5,\"cmd\":0");
        assertTrue(Messaging.onMessageReceived(malformed));
        TestSdk.idle();
        assertNull(plus.campaignManager.getCampaign(5));
        assertEquals(4, shadowOf(nm).size());
    }

    @Test
    public void statusBarNotificationIsBuiltFromThePayload() {
        // Captured before the push so that n.when can be bounded on both sides.
        long before = System.currentTimeMillis();
        // Payload with sound and vibrate under 'al', big text under 'bc', a URL under 'ta', and
        // two buttons under 'ba'.
        push(5, "{'nid':51,'title':'Sale','text':'Now','al':['sound','vibrate'],'bc':{'bct':'All week'},"
                + "'ta':{'type':2,'value':'https://shop.example'},'ba':[{'caption':'Open','type':1},{'caption':'Hide','type':3}]}");

        Notification n = bar(5);
        assertEquals(List.of("Sale", "Now", "All week"), List.of(n.extras.getString(Notification.EXTRA_TITLE),
                n.extras.getString(Notification.EXTRA_TEXT), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()));
        assertEquals(ICON, n.getSmallIcon().getResId());
        assertTrue(n.when >= before && n.when <= System.currentTimeMillis());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

        assertEquals("Hide", n.actions[1].title.toString());
        Intent hide = saved(n.actions[1].actionIntent);
        assertEquals(APNotificationActionService.ACTION_BUTTON, hide.getAction());
        // The Hide button's intent carries three extras; the middle value, 3, is the button's
        // 'type' from the payload.
        assertEquals(List.of(2, 3, 1), List.of(hide.getIntExtra(APNotificationActionService.EXTRA_ACTION_INDEX, -1),
                hide.getIntExtra(APNotificationActionService.EXTRA_ACTION_TYPE, -1),
                hide.getIntExtra(APNotificationActionService.EXTRA_ACTION_CONTEXT, -1)));
        // Touch and delete reach the same action service and are told apart only by the intent
        // action.
        assertEquals(APNotificationActionService.ACTION_TOUCH, saved(n.contentIntent).getAction());
        assertEquals(APNotificationActionService.ACTION_DELETE, saved(n.deleteIntent).getAction());
    }

    @Test
    public void bigPictureComesFromTheCachedCampaignImage() throws Exception {
        StubServer server = StubServer.start();
        try {
            init(server.url());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 RGB image encoded as PNG gives the stub server a valid picture to serve.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            server.putImage(77, png.toByteArray());
            // 'bci' names the image id stored on the server; with a picture shown, 'text' becomes
            // the summary line.
            push(6, "{'nid':61,'text':'Caption','bc':{'bci':'77','bct':'words','tf':false}}");

            Notification n = bar(6);
            // The picture is already in the notification after a single push, so the image is
            // fetched and cached before the notification is built.
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            assertEquals("Caption", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
            assertNotNull(n.getLargeIcon()); // no icon of its own: the picture serves as large icon
        } finally {
            server.stop();
        }
    }

    @Test
    public void flagsRouteToStatusBarPopupAndStore() {
        host();
        push(1, "{'nid':1,'ia':true}"); // in-app only, not stored
        assertNull(bar(1));
        // Consumes the first popup's intent so that the next check only sees what the second push
        // started.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        push(2, "{'nid':2,'ia':true,'xa':true,'mc':true}");
        assertNotNull(bar(2));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Only the second push has 'mc', so exactly one entry is stored.
        assertEquals(1, MessageCenter.getSize());

        AudiencePlus.enablePushNotification(false); // unsubscribed: stored, never posted or shown
        push(3, "{'nid':3,'ia':true,'xa':true}");
        assertNull(bar(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The count rises to 2 even though the third push has no 'mc'.
        assertEquals(2, MessageCenter.getSize());
    }

    @Test
    public void inAppPopupShowsTheNotificationMarksItReadAndCloses() throws Exception {
        host();
        // Image id '5' is never served, so the popup's image view falls back to ICON, as checked
        // below.
        push(7, "{'nid':71,'title':'Hello','text':'World','ia':true,'mc':true,'bc':{'bct':'More','bci':'5','tf':false},"
                + "'ba':[{'caption':'Later','type':3}]}");
        assertEquals(1, MessageCenter.getUnreadSize());

        APNotificationActivity popup = popup().get();
        // Title, text, big text and button caption appear in this layout order.
        assertEquals(List.of("Hello", "World", "More", "Later"), texts(popup));
        View more = views(popup, TextView.class).get(2);
        assertEquals(1, ((ViewGroup) more.getParent()).indexOfChild(more)); // tf false: text below the image
        assertEquals(ICON, shadowOf(views(popup, ImageView.class).get(0).getDrawable()).getCreatedFromResId());
        // Opening the popup marks the stored entry read, which takes the unread count from 1 to 0.
        assertEquals(0, MessageCenter.getUnreadSize());
        assertEquals(1, logCount(3)); // shown

        // The close button is child 4 of the first view in the content frame; the index is tied to
        // the popup layout and breaks if that layout changes.
        ViewGroup root = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        press(root.getChildAt(4)); // the close button
        assertTrue(popup.isFinishing());
        assertEquals(List.of(5, 71), List.of(lastLog().getInt("status"), lastLog().getInt("cnid"))); // closed

        // Reopens the stored entry at index 0, which starts a new popup.
        MessageCenter.showItem(0);
        popup = popup().get();
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); // a tap outside
        assertTrue(popup.isFinishing());

        MessageCenter.setFilter("quiz"); // a stored notification that the filter hides still opens
        // A fresh host is needed because the earlier popups have finished.
        host();
        push(8, "{'nid':81,'title':'Hi','ia':true,'mc':true}");
        assertEquals("Hi", texts(popup().get()).get(0));

        // Nothing to show (no id once the disposable one is used; no SDK): it just closes.
        assertTrue(Robolectric.buildActivity(APNotificationActivity.class, new Intent()).create().get().isFinishing());
        TestSdk.fresh();
        assertTrue(Robolectric.buildActivity(APNotificationActivity.class, new Intent().putExtra("nid", 81)).create().get().isFinishing());
    }

    @Test
    public void pendingPopupWaitsForANotifiableActivityAndIsHeldInTheBackgroundOnlyAfterAnOpen() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        // Registers OptOut with the meta-data flag set to false, so the SDK treats it as an
        // activity that must not carry a popup.
        info.name = OptOut.class.getName();
        info.metaData = new Bundle();
        info.metaData.putBoolean("com.zentedor.ape.notifications.enabled", false);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

        ActivityController<OptOut> optOut = Robolectric.buildActivity(OptOut.class).setup();
        // Pushed while only an OptOut activity is resumed, so the popup stays pending.
        push(1, "{'nid':1,'title':'Wait','ia':true}");
        optOut.pause();
        Robolectric.buildActivity(OptOut.class).setup().pause(); // the next one opts out too
        assertNull(shadowOf(app).getNextStartedActivity());
        // Resuming a notifiable activity releases the pending popup; pausing it afterwards does
        // not undo the start.
        host().pause();
        ActivityController<APNotificationActivity> popup = popup();
        assertEquals("Wait", texts(popup.get()).get(0));

        // In the background an in-app notification is dropped...
        popup.pause();
        toBackground();
        push(2, "{'nid':2,'ia':true}");
        // A new foreground host does not bring back the notification pushed in the background,
        // because it was dropped, not deferred.
        ActivityController<Activity> host = host();
        assertNull(shadowOf(app).getNextStartedActivity());

        // ...unless the user has just opened the app from a notification (a class the app lacks opens
        // its launch intent, and only in the background).
        ComponentName main = launchActivity(app);
        push(3, "{'nid':3,'ta':{'type':1,'value':'com.example.Missing'}}");
        Intent open = saved(bar(3).contentIntent);
        // First run happens while the host is in the foreground, so nothing is started.
        runAction(open);
        assertNull(shadowOf(app).getNextStartedActivity());
        host.pause();
        toBackground();
        // The same intent run again after backgrounding opens the launch activity.
        runAction(open);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // Pushed after the open from a notification, so it is held and then shown once a host
        // resumes.
        push(4, "{'nid':4,'title':'Held','ia':true}");
        host();
        assertEquals("Held", texts(popup().get()).get(0));
    }

    @Test
    public void singleChoiceQuestionIsPersistedSubmittedAndLocked() throws Exception {
        host();
        // Allows at most one choice; the 'ba' button of type 5 is the submit button.
        push(8, "{'nid':81,'ia':true,'mc':true,'mcq':{'question':'Pick','max-choices':1,'choices':['a','b','c']},"
                + "'ba':[{'caption':'Send','type':5}]}");
        APNotificationActivity popup = popup().get();
        List<CheckedTextView> choices = views(popup, CheckedTextView.class);
        Button send = views(popup, Button.class).get(0);
        // Send stays disabled until the minimum number of choices is selected.
        assertFalse(send.isEnabled());
        choices.get(0).performClick();
        choices.get(2).performClick(); // acts as a radio button
        assertTrue(send.isEnabled());
        // stored() reads the file again after the taps, so the selection was written straight
        // away.
        assertFalse(stored().mcq.isSelected(0)); // each accepted tap is persisted
        assertTrue(stored().mcq.isSelected(2));

        press(send);
        // Pressing Send queues the action service as the newest started service; running it
        // performs the submit.
        runAction(started().get(started.size() - 1));
        assertTrue(popup.isFinishing());
        assertEquals(7, lastLog().getInt("status"));
        assertEquals("{\"nt\":\"mcq\",\"ns\":{\"answers\":4}}", lastLog().getString("notificationState"));
        assertTrue(stored().locked);
        MessageCenter.showItem(0);
        popup = popup().get();
        assertFalse(views(popup, Button.class).get(0).isEnabled());
        // After locking, the choices and the submit button are disabled when the entry is
        // reopened.
        assertFalse(views(popup, CheckedTextView.class).get(1).isEnabled());
    }

    @Test
    public void multipleChoicesStopAtTheMaximumAndNeedTheMinimum() {
        host();
        // Exactly two choices are needed: the minimum and the maximum are both 2.
        push(9, "{'nid':91,'ia':true,'mcq':{'min-choices':2,'max-choices':2,'choices':['a','b','c']},"
                + "'ba':[{'caption':'Send','type':5}]}");
        APNotificationActivity popup = popup().get();
        List<CheckedTextView> choices = views(popup, CheckedTextView.class);
        Button send = views(popup, Button.class).get(0);
        choices.get(0).performClick();
        assertFalse(send.isEnabled());
        choices.get(1).performClick();
        assertTrue(send.isEnabled());
        // Once the maximum is reached, every unselected choice is disabled.
        assertFalse(choices.get(2).isEnabled());
        choices.get(2).performClick(); // beyond the maximum: ignored
        assertTrue(send.isEnabled());
        // Deselecting drops below the minimum, which disables Send and frees the third choice
        // again.
        choices.get(1).performClick();
        assertFalse(send.isEnabled());
        assertTrue(choices.get(2).isEnabled());
    }

    @Test
    public void actionsOpenComponentOrUrlDismissAndLogEach() {
        // 'ta' type 1 names a component and passes 'args' on as a deep-link extra; the button's
        // type 2 opens its URL.
        push(3, "{'nid':31,'mc':true,'ta':{'type':1,'value':'" + Target.class.getName() + "','args':'deep=1'},"
                + "'ba':[{'caption':'Web','type':2,'value':'https://example.com/x'}]}");
        Notification n = bar(3);
        // The touch action opens Target, cancels the notification and marks the stored entry read.
        runAction(saved(n.contentIntent));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, Target.class), opened.getComponent());
        assertEquals("deep=1", opened.getStringExtra(AudiencePlus.EXTRA_DEEPLINK_ARGS));
        assertNull(bar(3));
        assertEquals(0, MessageCenter.getUnreadSize()); // a tap marks the stored entry read
        assertEquals(List.of(7, 1), List.of(lastLog().getInt("status"), lastLog().getInt("actionType")));

        // The actions of n still work after the notification has been cancelled.
        runAction(saved(n.actions[0].actionIntent));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/x", web.getDataString());
        assertEquals(2, lastLog().getInt("actionType"));

        // A button of type 3 cancels the notification it belongs to.
        push(4, "{'nid':41,'ba':[{'caption':'Hide','type':3}]}");
        runAction(saved(bar(4).actions[0].actionIntent));
        assertNull(bar(4));
        assertEquals(3, lastLog().getInt("actionType"));
    }

    private static ComponentName launchActivity(Application app) {
        ComponentName main = new ComponentName(app.getPackageName(), MAIN);
        // Adds MAIN with a MAIN/LAUNCHER filter and returns its component so that callers can
        // compare against it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    @Test
    public void deleteEndsTheCampaignOnlyWhenNothingRefersToIt() {
        // Campaign 1 is not stored; campaign 2 is stored because of 'mc'.
        push(1, "{'nid':1}");
        push(2, "{'nid':2,'mc':true}");
        runAction(saved(bar(1).deleteIntent));
        // The filter hides the stored entry while it is deleted, showing that a hidden entry still
        // counts as a reference; the filter is cleared afterwards.
        MessageCenter.setFilter("hidden by the filter");
        runAction(saved(bar(2).deleteIntent));
        MessageCenter.setFilter("");
        assertEquals(9, lastLog().getInt("status"));
        assertNull(plus.campaignManager.getCampaign(1));
        assertNotNull(plus.campaignManager.getCampaign(2)); // its stored notification keeps it
        MessageCenter.removeItem(0);
        // Removing the last stored entry lets campaign 2 end.
        assertNull(plus.campaignManager.getCampaign(2));
    }

    @Test
    public void programHearsItsNotificationOperatedClosedAndDeleted() {
        List<String> states = programStates();
        // Program 6 steps from 1 to 2 on an operated event with atype 3, from 2 to 3 on a canceled
        // event for nid 61, and from 3 to 4 on a deleted event for nid 61; state 4's only
        // transition waits for event 'none'.
        plus.programManager.startProgram(6, "<sm version='1.1' initial='1'><states><state id='1'>"
                + "<transition event='com.zentedor.ape.notification.operated' cond='atype==3' target='2'/></state>"
                + "<state id='2'><transition event='com.zentedor.ape.notification.canceled' cond='nid==61' target='3'/></state>"
                + "<state id='3'><transition event='com.zentedor.ape.notification.deleted' cond='nid==61' target='4'/></state>"
                + "<state id='4'><transition event='none' target='1'/></state></states></sm>", null);
        host();
        push(6, "{'nid':61,'ia':true,'mc':true,'ba':[{'caption':'Later','type':3}]}");

        APNotificationActivity popup = popup().get();
        // Presses the type-3 button; running the queued action sends the operated event, which
        // gives state 2.
        press(views(popup, Button.class).get(0));
        runAction(started().get(started.size() - 1));
        assertTrue(popup.isFinishing()); // dismissed in the popup
        // The back key closes the popup, giving state 3; removing the stored entry then gives
        // state 4.
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(5, lastLog().getInt("status"));
        MessageCenter.removeItem(0);
        assertEquals(List.of("6:2", "6:3", "6:4"), states);
        assertNotNull(plus.campaignManager.getCampaign(6)); // its program still refers to it
    }

    /** A stored (mc) notification, created later than the one before; campaign keys may follow it. */
    private static void pushStored(int cid, String title, String campaignKeys) {
        // Spins until the clock has moved by at least a millisecond, so each stored entry has a
        // distinct, later date; the date-sorting checks depend on this.
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; )
            Thread.onSpinWait();
        // The nid is cid * 10, so cid 2 gets nid 20. The campaign keys come after the
        // notification's closing brace, so message() places them beside 'notification' in the
        // outer object, as with ",'stop':...".
        push(cid, "{'nid':" + cid * 10 + ",'title':'" + title + "','text':'text " + cid + "','mc':true}" + campaignKeys);
    }

    private static List<Integer> cids() {
        // Reads the items as the current filter, show mode and sort mode present them.
        List<Integer> cids = new ArrayList<>();
        for (int i = 0; i < MessageCenter.getSize(); i++)
            cids.add(MessageCenter.getItem(i).getCid());
        return cids;
    }

    private MessageCenter.Adapter adapter() {
        // Renders each item as a bare TextView holding its title; creating an adapter also
        // refreshes the store.
        return new MessageCenter.Adapter(app) {
            @Override
            public View getNotificationView(MessageCenter.Item item, View view, ViewGroup parent) {
                TextView text = new TextView(app);
                text.setText(item.getTitle());
                return text;
            }
        };
    }

    @Test
    public void messageCenterListsShowsFiltersAndRemovesItemsForItsObservers() {
        // A one-element array lets the lambda observer change the count.
        int[] changes = {0};
        MessageCenter.Observer observer = () -> changes[0]++;
        MessageCenter.addObserver(observer);
        pushStored(1, "Alpha", "");
        pushStored(2, "Beta", "");
        pushStored(3, "Gamma", "");
        assertTrue(changes[0] > 0);
        assertEquals(3, MessageCenter.getSize());
        assertEquals(3, MessageCenter.getUnreadSize());
        MessageCenter.Item item = MessageCenter.getItem(0);
        assertEquals(List.of(1, "Alpha", "text 1", true), List.of(item.getCid(), item.getTitle(), item.getText(), item.isUnread()));
        assertNotNull(item.getDate());

        host();
        // Index 1 is cid 2, so the popup carries nid 20, and opening it makes that entry read.
        MessageCenter.showItem(1);
        assertEquals(20, popup().get().getIntent().getIntExtra("nid", -1));
        assertEquals(2, MessageCenter.getUnreadSize());
        assertFalse(MessageCenter.getItem(1).isUnread());
        MessageCenter.setShowMode(MessageCenter.SHOW_MODE_UNREAD);
        assertEquals(MessageCenter.SHOW_MODE_UNREAD, MessageCenter.getShowMode());
        assertEquals(List.of(1, 3), cids());
        // Restores the all mode so that the later counts include read entries.
        MessageCenter.setShowMode(MessageCenter.SHOW_MODE_ALL);

        MessageCenter.Adapter adapter = adapter();
        assertEquals(3, adapter.getCount());
        // getView is called with no convertView or parent; index 2 is the newest entry in
        // ascending order.
        assertEquals("Gamma", ((TextView) adapter.getView(2, null, null)).getText().toString());

        // Removal deletes the entry's file and cancels its status-bar notification.
        MessageCenter.removeItem(0); // its file deleted, its status-bar entry cancelled
        assertEquals(List.of(2, 3), cids());
        assertEquals(2, app.getFilesDir().listFiles((dir, name) -> name.endsWith(".ntf")).length);
        assertNull(bar(1));
        MessageCenter.removeObserver(observer);
        int seen = changes[0];
        // Once the observer is removed, a further removal leaves the counter unchanged.
        MessageCenter.removeItem(0);
        assertEquals(seen, changes[0]);
        assertEquals(List.of(3), cids());
    }

    @Test
    public void messageCenterSortsByDateAndFiltersIgnoringCase() {
        pushStored(1, "Alpha news", "");
        pushStored(2, "Beta", "");
        pushStored(3, "Gamma NEWS", "");
        assertEquals(MessageCenter.SORT_MODE_ASCENDANT, MessageCenter.getSortMode());
        assertEquals(List.of(1, 2, 3), cids()); // oldest first
        MessageCenter.setSortMode(MessageCenter.SORT_MODE_DESCENDENT);
        assertEquals(MessageCenter.SORT_MODE_DESCENDENT, MessageCenter.getSortMode());
        assertEquals(List.of(3, 2, 1), cids());
        // orderBy with the ascending-date show mode restores oldest-first order.
        MessageCenter.orderBy(MessageCenter.SHOW_MODE_DATE_ASC);
        assertEquals(List.of(1, 2, 3), cids());

        MessageCenter.setFilter("News");
        assertEquals("News", MessageCenter.getFilter());
        assertEquals(List.of(1, 3), cids());
        MessageCenter.setFilter("TEXT 2"); // the text matches too
        assertEquals(List.of(2), cids());
    }

    @Test
    public void restartLoadsTheStoreSkippingFilesThatCannotBeRead() throws Exception {
        pushStored(1, "Alpha", "");
        // Two unreadable files: valid JSON lacking the fields, and truncated JSON; both end in
        // .ntf so the loader tries them.
        Files.write(new File(app.getFilesDir(), "badcom.zentedor.ape.ntf").toPath(), "{}".getBytes());
        Files.write(new File(app.getFilesDir(), "9com.zentedor.ape.ntf").toPath(), "{".getBytes());
        // Re-init reloads the store from files; only the good entry survives.
        init("https://content.example");
        assertEquals(List.of(1), cids());
    }

    @Test
    public void refreshPurgesExpiredEntries() {
        // The stop time is long past, so the next refresh purges this entry.
        pushStored(1, "Old", ",'stop':'2001-01-01T00:00:00Z'");
        pushStored(2, "New", "");
        assertEquals(2, MessageCenter.getSize());
        int[] changes = {0};
        MessageCenter.addDBChangeListener(() -> changes[0]++);
        adapter(); // a new adapter refreshes
        assertEquals(List.of(2), cids());
        // Purging also cancels the entry's status-bar notification.
        assertNull(bar(1));
        assertTrue(changes[0] > 0);
    }

    @Test
    public void badgeShowsTheUnreadCountThroughTheHomeLauncher() throws Exception {
        // Registers MAIN so the badge intents can name the launcher class.
        launchActivity(app);
        launcher("com.lge.launcher2");
        pushStored(1, "One", "");
        Intent lg = lastBroadcast(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", lg.getAction());
        assertEquals(1, lg.getIntExtra("badge_count", -1));
        assertEquals(MAIN, lg.getStringExtra("badge_count_class_name"));

        launcher("com.sonyericsson.home");
        pushStored(2, "Two", "");
        Intent sony = lastBroadcast(0);
        assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", sony.getAction());
        assertEquals("2", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));

        launcher("com.htc.launcher");
        MessageCenter.removeItem(0);
        // The badge intent is second newest because one other broadcast follows the removal.
        Intent htc = lastBroadcast(1);
        assertEquals("com.htc.launcher.action.SET_NOTIFICATION", htc.getAction());
        assertEquals(1, htc.getIntExtra("com.htc.launcher.extra.COUNT", -1));
        assertEquals(app.getPackageName() + "/" + MAIN, htc.getStringExtra("com.htc.launcher.extra.COMPONENT"));

        // Other launchers, and counts out of 0..99, are refused; the manager goes on without a badge.
        launcher("com.lge.launcher2");
        // A count of 100 is refused even on a supported launcher; the default launcher is refused
        // for any count.
        assertBadgeRefused(100);
        launcher("com.android.launcher");
        assertBadgeRefused(1);
        // After a refusal, later pushes send no further broadcasts, while unread counting carries
        // on.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        pushStored(3, "Three", "");
        assertEquals(2, MessageCenter.getUnreadSize());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }

    private void launcher(String packageName) {
        // Removes the three supported launchers before adding the requested one, so the home
        // intent resolves to the package just set.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Home";
        for (String other : List.of("com.lge.launcher2", "com.sonyericsson.home", "com.htc.launcher"))
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(home, other);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, info);
    }

    private Intent lastBroadcast(int before) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // before counts back from the newest broadcast: 0 is the last one, 1 the one before it.
        return sent.get(sent.size() - 1 - before);
    }

    private void assertBadgeRefused(int count) {
        try {
            // Passes only if setBadge throws APBadgeException.
            APBadge.setBadge(app, count);
            fail("badge set");
        } catch (APBadgeException expected) {
        }
    }
}
