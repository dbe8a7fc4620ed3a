/*
 * Checks the path from SDK calls to the stub server's log receivers: logs wait in queue files, a
 * started log service posts them, a failed post keeps them, a queue keeps only its newest entries
 * up to its capacity, and custom logs are checked against the descriptor in the setup. Tests run
 * started services through TestSdk and wait on the server's state or on the queue files, not on
 * the sender's thread.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zentedor.ape.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    /**
     * The receiver for standard logs under PnRetLogs/; custom logs go to creceiver.php.
     */
    private static final String RECEIVER = "receiver.php";
    private StubServer server;
    private AudiencePlusSetup setup;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        setup = new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1");
        // A device reports "" without a SIM operator; Robolectric's default is null.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A campaign removal command: its trigger log has status 8. */
    private static void pushRemove() {
        Bundle data = new Bundle();
        // Campaign 9 is never started here; the command still yields a log, which gives the
        // failure test a second log to post.
        data.putString("com.zentedor.ape", "{\"v\":\"1.0\",\"cmd\":4,\"cid\":9}");
        AudiencePlus.Messaging.onMessageReceived(data);
    }

    @Test
    public void logsReachTheReceiverThroughTheLogService() throws Exception {
        // The queue file for the log that the token refresh writes; it is deleted once the sender
        // has posted its contents.
        File rlog = new File(TestSdk.init(setup).getApplication().getFilesDir(), "0" + APLogDB.REGISTLOGEXT);
        AudiencePlus.Messaging.onTokenRefresh("reg-1");
        // The token refresh starts exactly one service.
        assertEquals(1, TestSdk.runStartedServices());
        // TestSdk gives each intent a new service instance, which reads the queues from their
        // files: the next run waits until the sender has removed what it sent.
        TestSdk.await(() -> server.logLines(RECEIVER).size() == 1 && !rlog.exists());
        AudiencePlus.enablePushNotification(false);
        // The second service start is expected only after five seconds of main-looper time have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, TestSdk.runStartedServices());
        TestSdk.await(() -> server.logLines(RECEIVER).size() == 2);

        List<String> lines = server.logLines(RECEIVER);
        // The -1 limit keeps trailing empty fields, so the field indexes stay fixed; string fields
        // arrive quoted.
        String[] start = lines.get(0).split(";", -1);
        assertEquals("\"reg-1\"", start[2]);
        assertEquals("0", start[29]);
        assertEquals("\"P1\"", start[34]);
        String[] delayed = lines.get(1).split(";", -1);
        assertEquals("20", delayed[29]);
        assertEquals("0", delayed[30]);
        // The product id also goes as an unquoted form field next to the lines.
        assertEquals("P1", server.forms("PnRetLogs/" + RECEIVER).get(0).get("product-id"));
    }

    @Test
    public void failedPostKeepsTheLogsAndTheNextRunProbesTheBaseFirst() throws Exception {
        Application app = TestSdk.init(setup).getApplication();
        // Only the first log post fails.
        server.failLogPosts(1);
        AudiencePlus.Messaging.onTokenRefresh("reg-1");
        TestSdk.runStartedServices();
        // A static flag set by the runnable is polled, because the send runs on another thread.
        TestSdk.await(() -> !APLogRunnable.lastSendSucceeded);
        assertTrue(server.logLines(RECEIVER).isEmpty());
        // The failed post leaves the queue file on disk.
        assertTrue(new File(app.getFilesDir(), "0" + APLogDB.REGISTLOGEXT).exists());

        pushRemove();
        TestSdk.runStartedServices();
        TestSdk.await(() -> server.logLines(RECEIVER).size() == 2);
        List<String> requests = server.requests();
        // indexOf finds the first POST, the failed one; the request right after it must be a GET
        // of the base, made by the next run before it posts again.
        assertEquals("GET PnRetLogs/", requests.get(requests.indexOf("POST PnRetLogs/" + RECEIVER) + 1));
    }

    @Test
    public void queueKeepsTheNewestLogsUpToItsCapacityAndPostsThemOldestFirst() throws Exception {
        // A queue with capacity 2: adding "c" drops "a", the oldest.
        APLogDB db = new APLogDB(TestSdk.fresh(), APLogDB.SYSTEMLOGEXT, 2);
        db.add("a");
        db.add("b");
        db.add("c");
        // The runnable runs on the test thread, so the asserts need no waiting.
        new APLogRunnable(db, server.url() + "PnRetLogs/", true, "P1").run();
        assertEquals(Arrays.asList("b", "c"), server.logLines(RECEIVER));
        // A successful post empties the queue.
        assertTrue(db.isEmpty());
    }

    @Test
    public void customLogIsUploadedAsItsCsvLineInDescriptorOrder() throws Exception {
        APCustomLogFieldString name = new APCustomLogFieldString("name");
        APCustomLogFieldLong count = new APCustomLogFieldLong("count");
        setup.setCustomLogDescriptor(new APCustomLogDescriptor().addFields(name, count));
        TestSdk.init(setup);

        // The fields are set in the reverse order, yet the line ends name then count, in
        // descriptor order; the string is quoted and the long is not.
        AudiencePlus.CustomLog.send(new APCustomLog().set(count, 3L).set(name, "x"));
        assertEquals(1, TestSdk.runStartedServices());
        TestSdk.await(() -> server.logLines("creceiver.php").size() == 1);
        assertTrue(server.logLines("creceiver.php").get(0).endsWith(";\"x\";3"));
        assertEquals("P1", server.forms("PnRetLogs/creceiver.php").get(0).get("product-id"));
    }

    @Test
    public void customLogOutsideTheDescriptorThrowsAndAnEmptyOneSendsNothing() throws Exception {
        setup.setCustomLogDescriptor(new APCustomLogDescriptor().addFields(new APCustomLogFieldString("name")));
        Application app = TestSdk.init(setup).getApplication();
        // The field has the descriptor's name but is a new instance, and send throws for it, so
        // fields are matched by instance rather than by name.
        APCustomLog foreign = new APCustomLog().set(new APCustomLogFieldString("name"), "x");
        try {
            AudiencePlus.CustomLog.send(foreign);
            fail();
        } catch (APCustomLogException expected) {
        }
        // trySend reports the same case with false instead of an exception.
        assertFalse(AudiencePlus.CustomLog.trySend(foreign));
        // An empty log is accepted but starts no service.
        assertTrue(AudiencePlus.CustomLog.trySend(new APCustomLog()));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
