/*
 * Checks the SDK's image layer against a stub HTTP server that serves both the log and the content
 * URLs. getImage returns a cached bitmap, or null while it fetches in the background and then
 * reports the image id to every connected listener. A restart drops prefetched images whose
 * campaign has expired and keeps the rest. Each test starts its own server and stops it
 * afterwards.
 */
package com.zentedor.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zentedor.ape.stub.StubServer;
import com.zentedor.ape.utils.MathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private StubServer server;
    private AudiencePlusSetup setup;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Both server URLs point at the stub, and the icon is 0.
        setup = new AudiencePlusSetup("app", server.url(), server.url(), 0, "P1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getImageAnswersFromTheCacheOrFetchesForTheListeners() throws Exception {
        TestSdk.init(setup);
        String url = server.putImage("img/a.png", CampaignFetchTest.png());
        APNotification.ImageInfo info = new APNotification.ImageInfo(url, 91);
        // Copy-on-write lists because callbacks arrive on fetch threads while the test polls them.
        final List<Long> fetched = new CopyOnWriteArrayList<>(), once = new CopyOnWriteArrayList<>();
        // A listener may leave from its own callback; the others still hear.
        AudiencePlus.Resources.connectListener(new AudiencePlus.Resources.Listener() {
            @Override
            public void onImageAvailable(long imageId, Bitmap bitmap) {
                once.add(imageId);
                // Disconnecting inside its own callback must not stop the other listener from
                // being called.
                AudiencePlus.Resources.disconnectListener(this);
            }
        });
        AudiencePlus.Resources.connectListener(new AudiencePlus.Resources.Listener() {
            @Override
            public void onImageAvailable(long imageId, Bitmap bitmap) {
                fetched.add(imageId);
            }
        });

        // A cache miss returns null and starts the fetch.
        assertNull(AudiencePlus.Resources.getImage(info));
        TestSdk.await(() -> fetched.size() == 1);
        assertEquals(91L, (long) fetched.get(0));
        assertNotNull(AudiencePlus.Resources.getImage(info));
        // The second getImage is served from the cache, so no new callback fires.
        assertEquals(1, fetched.size());

        AudiencePlus.Resources.clearImages();
        assertNull(AudiencePlus.Resources.getImage(info));
        TestSdk.await(() -> fetched.size() == 2);
        // The first listener disconnected itself, so it heard only the first fetch.
        assertEquals(1, once.size());
    }

    @Test
    public void prefetchedImagesExpireWithTheirCampaignAtStartUp() throws Exception {
        AudiencePlus plus = TestSdk.init(setup);
        server.putImage(81, CampaignFetchTest.png());
        String url = server.putImage("img/b.png", CampaignFetchTest.png());
        // Campaign 7 uses icon id 81; campaign 8 uses the URL as its big picture.
        server.putCampaign(7, "t7", null, "{\"nid\":1,\"iconid\":\"81\"}");
        server.putCampaign(8, "t8", null, "{\"nid\":1,\"bc\":{\"bci\":\"" + url + "\"}}");
        CampaignFetchTest.push("\"ct\":0,\"cid\":7,\"tkn\":\"t7\",\"stop\":\"2020-01-01T00:00:00Z\"");
        CampaignFetchTest.push("\"ct\":0,\"cid\":8,\"tkn\":\"t8\",\"stop\":\"2099-01-01T00:00:00Z\"");
        // An image fetched by URL is cached under the unsigned hash of the lower-cased URL.
        long urlId = MathUtils.unsignedHash(url.toLowerCase());
        assertNotNull(plus.resourceManager.loadBitmap(81));
        assertNotNull(plus.resourceManager.loadBitmap(urlId));

        // Re-init acts as a restart; campaign 7 has expired, so its icon is purged.
        plus = TestSdk.init(setup);
        assertNull(plus.resourceManager.loadBitmap(81));
        assertNotNull(plus.resourceManager.loadBitmap(urlId));
    }
}
