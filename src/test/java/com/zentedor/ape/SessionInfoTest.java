/*
 * Checks that coming back to the foreground after a registration id arrives posts exactly one
 * counter form to the stub server, and that a later sendSessionInfo call posts nothing new. The
 * test starts an Activity, pauses it, delivers a token refresh, then resumes it. It idles the main
 * looper between steps so the SDK's queued work runs in order.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zentedor.ape.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {
    /**
     * Server path whose posted forms the test reads; it ends in the same P1 the setup gets as its
     * last argument and the form reports as product-id.
     */
    private static final String COUNTER = "sdk/app/counter/P1";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so forms from earlier tests never show up; tearDown stops
        // it.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void foregroundWithRegistrationIdPostsCounterFormOncePerCount() throws Exception {
        AudiencePlus plus = TestSdk.init(new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1"));
        // A device reports "" without a SIM operator; Robolectric's default is null.
        shadowOf((TelephonyManager) plus.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Op");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.idle();
        // Starting the activity alone posts no counter form, because no registration id has
        // arrived yet.
        assertTrue(server.forms(COUNTER).isEmpty());

        activity.pause();
        // Advances the looper clock one second while paused, so main-looper work due within that
        // time runs before the token arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AudiencePlus.Messaging.onTokenRefresh("reg-1");
        activity.resume();
        TestSdk.idle();
        List<Map<String, String>> forms = server.forms(COUNTER);
        assertEquals(1, forms.size());
        assertEquals("reg-1", forms.get(0).get("reg-id"));
        // 2 after the activity's first start and its resume, the two times it comes to the
        // foreground in this test.
        assertEquals("2", forms.get(0).get("open-app-counter"));
        assertEquals("P1", forms.get(0).get("product-id"));

        // A second send of the same properties must leave the form count at 1.
        APBackEndUtil.sendSessionInfo(plus.getSetup().getServerUrl(), plus.getProperties());
        assertEquals(1, server.forms(COUNTER).size());
    }
}
