/*
 * Checks the geofence subset JSON parser, the visit bookkeeping in APGeofenceDB, and how a
 * transition type picks a duration from an item. The parse tests pin the defaults for missing or
 * bad keys and the malformed inputs that make the whole result null. The visit test steps one
 * database through enter, exit and resync calls with explicit millisecond times.
 */
package com.zentedor.ape.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {

    /**
     * Items are compared as lists of their public fields, so two separately built items match by
     * content.
     */
    private static List<Object> fields(APGeofenceItem item) {
        return Arrays.asList(item.id, item.latitude, item.longitude, item.radius, item.dwell, item.category, item.tags);
    }

    @Test
    public void subsetParsingFillsDefaultsAndMapsGeofencesToCampaigns() {
        APGeofenceSubset subset = APGeofenceSubsetFactory.create("{\"gf-bc\":{\"latitude\":1.5,\"radius\":-3},"
                + "\"gf-array\":[{\"gid\":7,\"lat\":1.25,\"lon\":2.5,\"radius\":50,\"dwell\":9,\"cat\":3,\"tags\":[1,2]},"
                + "{\"gid\":8,\"radius\":0},{},\"skipped\"],"
                + "\"cp-array\":[{\"cid\":5,\"gids\":[7,8]},{\"cid\":6,\"gids\":[7]},{\"gids\":[8]},4]}");

        // Root from gf-bc: the missing id becomes -1, longitude 0 and category -1. A negative
        // radius falls back to 10000, the same as a missing one (see the last assert).
        assertEquals(fields(new APGeofenceItem(-1, 1.5, 0.0, 10000f, 0, -1, null)), fields(subset.getRoot()));
        // Three geofences: gids 7 and 8, plus the empty object as id 0. The string entry is
        // skipped.
        assertEquals(3, subset.getGeofences().size());
        assertEquals(Arrays.asList(7, 1.25, 2.5, 50f, 9, 3, Arrays.asList(1, 2)), fields(subset.getGeofence(7)));
        // A radius of 0 becomes 100, and a missing cat becomes 0 here, unlike the root's -1.
        assertEquals(fields(new APGeofenceItem(8, 0.0, 0.0, 100f, 0, 0, null)), fields(subset.getGeofence(8)));
        assertEquals(fields(new APGeofenceItem(0, 0.0, 0.0, 100f, 0, 0, null)), fields(subset.getGeofence(0)));
        // Campaigns are looked up by geofence id; entries without a cid are skipped.
        assertEquals(Arrays.asList(5, 6), subset.getCampaignGeofenceIds(7));
        // gf 8 maps only to campaign 5, since the entry with gids [8] but no cid is dropped and
        // the bare 4 is not an object.
        assertEquals(Collections.singletonList(5), subset.getCampaignGeofenceIds(8));
        // 5 is a campaign id, not a geofence id, so the lookup finds nothing.
        assertEquals(Collections.emptyList(), subset.getCampaignGeofenceIds(5));
        assertEquals(10000f, APGeofenceSubsetFactory.create("{\"gf-bc\":{}}").getRoot().radius, 0f);
    }

    @Test
    public void subsetParsingRejectsMissingRootAndBadInput() {
        assertNull(APGeofenceSubsetFactory.create(null));
        assertNull(APGeofenceSubsetFactory.create(""));
        assertNull(APGeofenceSubsetFactory.create("not json"));
        assertNull(APGeofenceSubsetFactory.create("{\"gf-array\":[]}"));
        // gf-bc must be an object; an array counts as missing.
        assertNull(APGeofenceSubsetFactory.create("{\"gf-bc\":[]}"));
        // A campaign without its geofence ids aborts the whole parse.
        assertNull(APGeofenceSubsetFactory.create("{\"gf-bc\":{},\"cp-array\":[{\"cid\":5}]}"));
        // A non-numeric id inside gids fails the parse the same way.
        assertNull(APGeofenceSubsetFactory.create("{\"gf-bc\":{},\"cp-array\":[{\"cid\":5,\"gids\":[\"x\"]}]}"));
    }

    @Test
    public void visitDurationsRunFromEnterToExitAndTransitionPicksTheDuration() {
        APGeofenceDB db = new APGeofenceDB(RuntimeEnvironment.getApplication());
        APGeofenceItem a = new APGeofenceItem(1, 0, 0, 10, 500, 0, null);
        APGeofenceItem b = new APGeofenceItem(2, 0, 0, 10, 500, 0, null);
        APGeofenceItem unknown = new APGeofenceItem(3, 0, 0, 10, 500, 0, null);
        // Registers a and b for visits; unknown is never synced.
        db.syncVisits(Arrays.asList(a, b));

        db.markVisitStart(Collections.singletonList(a), 1000);
        db.updateVisitDurations(Arrays.asList(a, b, unknown), 61000);
        // a: 61000 - 1000 = 60000 ms. b never entered and unknown is not in the database, so both
        // get 0.
        assertEquals(Arrays.asList(60000L, 0L, 0L), Arrays.asList(a.visitDuration, b.visitDuration, unknown.visitDuration));
        // The start is cleared on exit: a second exit without an enter counts nothing.
        db.updateVisitDurations(Collections.singletonList(a), 90000);
        assertEquals(0L, a.visitDuration);
        // An exit not after the start counts nothing either.
        db.markVisitStart(Collections.singletonList(a), 5000);
        db.updateVisitDurations(Collections.singletonList(a), 5000);
        assertEquals(0L, a.visitDuration);
        // A geofence no longer in the subset loses its visit; one still in it keeps its start.
        db.markVisitStart(Arrays.asList(a, b), 1000);
        // The resync keeps only b, so a's stored start is dropped.
        db.syncVisits(Collections.singletonList(b));
        db.updateVisitDurations(Arrays.asList(a, b), 3000);
        // b: 3000 - 1000 = 2000 ms; a has no start left, so it gets 0.
        assertEquals(Arrays.asList(0L, 2000L), Arrays.asList(a.visitDuration, b.visitDuration));

        a.visitDuration = 42;
        // Transition 1 (enter) gives 0, 2 (exit) the visit duration 42, and 4 (dwell) the item's
        // dwell of 500. 3, not a single transition, gives 0.
        assertEquals(Arrays.asList(0L, 42L, 500L, 0L), Arrays.asList(APGeofenceItem.getDuration(a, 1),
                APGeofenceItem.getDuration(a, 2), APGeofenceItem.getDuration(a, 4), APGeofenceItem.getDuration(a, 3)));
    }
}
