package com.zentedor.ape;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: the SDK's managers are process singletons and Robolectric keeps static state across
 * tests, so each test that needs a fresh SDK calls {@link #fresh()} first. It clears every static
 * singleton and cached static of the SDK; Robolectric gives each test a new application and data
 * directory.
 */
final class TestSdk {
    private static final String[] SINGLETONS = {
            "com.zentedor.ape.AudiencePlus", "com.zentedor.ape.APCampaignManager",
            "com.zentedor.ape.APProgramManager", "com.zentedor.ape.APNotificationManager",
            "com.zentedor.ape.APNotificationDB", "com.zentedor.ape.APResourceManager",
            "com.zentedor.ape.APSettingsManager", "com.zentedor.ape.APLogManager",
            "com.zentedor.ape.APLifetimeManager", "com.zentedor.ape.sm.SMManager",
            "com.zentedor.ape.geofence.APGeofenceManager",
    };

    private TestSdk() {
    }

    static Application fresh() throws Exception {
        for (String name : SINGLETONS) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        APBackEndUtil.lastOpenCounter = null;
        APLogRunnable.lastSendSucceeded = true;
        return RuntimeEnvironment.getApplication();
    }

    static AudiencePlus init(AudiencePlusSetup setup) throws Exception {
        AudiencePlus.initialize(fresh(), setup);
        return AudiencePlus.getInstance();
    }
}
