/*
 * Checks that initialising the SDK turns the setup into settings and properties: the log and
 * content URLs are normalised, the product id, open counter and first-open date reach the settings
 * manager and resolve as properties, and a second initialise leaves the first instance in place.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializePersistsSettingsAndRegistersDefaultProperties() throws Exception {
        AudiencePlusSetup setup = new AudiencePlusSetup("sender", "https://logs.example/base",
                "https://content.example", 0, "P42");
        setup.setAppOpenCount(7);
        Date firstOpen = new Date(1_600_000_000_000L);
        setup.setFirstOpenAppDate(firstOpen);

        AudiencePlus plus = TestSdk.init(setup);

        // The log base gets "PnRetLogs/" appended after a slash, and the content URL gets a
        // trailing slash, so both end in "/".
        assertEquals("https://logs.example/base/PnRetLogs/", plus.getSetup().getLogUrl());
        assertEquals("https://content.example/", plus.getSetup().getServerUrl());
        APSettingsManager settings = plus.getSettingsManager();
        assertEquals("https://logs.example/base/PnRetLogs/", settings.getBiUrl());
        assertEquals("P42", settings.getProductId());
        assertEquals(7, settings.getAppOpenCounter());
        assertEquals(firstOpen, settings.getActivationDate());
        // The placeholders use the settings keys, so they resolve to the values stored above:
        // product-id to P42 and open-app-counter to 7.
        assertEquals("P42 opened 7", plus.getProperties().resolve("${com.zentedor.ape.product-id} opened ${com.zentedor.ape.open-app-counter}"));

        // A second initialise keeps the first instance and its setup.
        AudiencePlus.initialize(plus.getApplication(), new AudiencePlusSetup("x", null, null, 0, "other"));
        assertSame(plus, AudiencePlus.getInstance());
        assertNotNull(settings.getActivationDate());
    }
}
