/*
 * Resets the SDK's static state and then drives the Robolectric main looper, started services and
 * the SDK's own threads, so tests can step the SDK one stage at a time. init goes through fresh,
 * so every test that calls it starts with cleared singletons and a direct AsyncTask executor.
 * runStartedServices keeps one controller per service class in a map that fresh empties. await
 * polls a condition while idling.
 */
package com.zentedor.ape;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the SDK's managers are process singletons and Robolectric keeps static state across
 * tests, so each test that needs a fresh SDK calls {@link #fresh()} first. It clears every static
 * singleton and cached static of the SDK; Robolectric gives each test a new application and data
 * directory. AsyncTasks run in place (on the caller's thread) and their results arrive when the
 * main looper is idled, so {@link #idle()} runs a whole chain of tasks to its end.
 */
final class TestSdk {
    /**
     * Classes whose static field named instance fresh sets to null; each must declare that field,
     * or fresh throws NoSuchFieldException.
     */
    private static final String[] SINGLETONS = {
            "com.zentedor.ape.AudiencePlus", "com.zentedor.ape.APCampaignManager",
            "com.zentedor.ape.APProgramManager", "com.zentedor.ape.APNotificationManager",
            "com.zentedor.ape.APNotificationDB", "com.zentedor.ape.APResourceManager",
            "com.zentedor.ape.APSettingsManager", "com.zentedor.ape.APLogManager",
            "com.zentedor.ape.APLifetimeManager", "com.zentedor.ape.sm.SMManager",
            "com.zentedor.ape.geofence.APGeofenceManager",
    };

    /**
     * One controller per service class, so a second intent for a class reaches the running
     * instance instead of creating another; fresh clears it.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    private TestSdk() {
    }

    static Application fresh() throws Exception {
        for (String name : SINGLETONS) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            // The field is static, so the target object is null.
            f.set(null, null);
        }
        // Two more statics that outlive a test, reset here to null and true.
        APBackEndUtil.lastOpenCounter = null;
        APLogRunnable.lastSendSucceeded = true;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services.clear();
        return RuntimeEnvironment.getApplication();
    }

    static AudiencePlus init(AudiencePlusSetup setup) throws Exception {
        AudiencePlus.initialize(fresh(), setup);
        return AudiencePlus.getInstance();
    }

    /** Runs the main looper until nothing is left to do now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services the SDK started, as the host would: each started intent is taken and
     * delivered to the one running instance of its service. Returns how many were run.
     */
    static int runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        // Each pass takes the next queued intent, so intents that services start while running are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = services.get(cls);
            if (service == null)
                services.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, ++count));
            else
                service.withIntent(intent).startCommand(0, ++count);
        }
        return count;
    }

    /**
     * Waits for work done on the SDK's own threads (Play services commands, log senders),
     * idling the main looper meanwhile; fails after ten seconds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        // Wall-clock deadline, because the awaited work runs on real threads that the looper's
        // clock does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            idle();
            // Gives the other threads time to make progress between polls.
            Thread.sleep(10);
        }
        // One more idle, so results the threads posted just before the condition became true are
        // delivered.
        idle();
    }
}
