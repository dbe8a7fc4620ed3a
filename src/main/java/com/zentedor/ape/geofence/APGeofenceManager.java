/*
 * Keeps the tracked campaign IDs in APGeofenceDB. When they change, or the device leaves the
 * broadcast region, it fetches a geofence subset around the current location from APGeofenceServer
 * and registers it with APGoogleApiClient. refreshGeofences gets a location and calls
 * syncGeofences, which clears the cached JSON and unregisters everything. Once fetch and
 * registration succeed, it caches the new JSON, syncs visit rows and emits geofencesAddedSignal.
 * onTransition resolves triggered request IDs against that cached JSON, records visit start or
 * duration and emits geofenceTransitionSignal, so transitions arriving while the cache is cleared
 * resolve no campaign geofences.
 */
package com.zentedor.ape.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zentedor.ape.api.google.APGoogleApiClient;
import com.zentedor.ape.signals.APSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class APGeofenceManager {

    // region Signal Args Definitions

    public static class TransitionArg implements APSignal.Arg {
        /**
         * Items come from a freshly parsed subset. On EXIT, their visitDuration is already set by
         * the time the signal is emitted.
         */
        public final List<APGeofenceItem> gfItems;
        public final int transition;

        public TransitionArg(List<APGeofenceItem> gfItems, int transition) {
            this.gfItems = gfItems;
            this.transition = transition;
        }
    }

    public static class AllGeofencesRemovedArg implements APSignal.Arg {
    }

    public static class GeofencesAddedArg implements APSignal.Arg {
        public final APGeofenceSubset geofenceSubset;

        public GeofencesAddedArg(APGeofenceSubset geofenceSubset) {
            this.geofenceSubset = geofenceSubset;
        }
    }

    // endregion signal args

    private static APGeofenceManager instance = null;

    // region Signals

    public APSignal<TransitionArg> geofenceTransitionSignal = new APSignal<>();
    public APSignal<AllGeofencesRemovedArg> allGeofencesRemovedSignal = new APSignal<>();
    public APSignal<GeofencesAddedArg> geofencesAddedSignal = new APSignal<>();

    //endregion

    private APGeofenceDB db;
    private APGeofenceServer server;
    private APGoogleApiClient client;

    //region Constructors

    private APGeofenceManager(Context context, APGeofenceServer server, APGoogleApiClient client) {
        // The database helper is created here, but its file is opened only inside each DB call.
        this.db = new APGeofenceDB(context);
        this.server = server;
        this.client = client;
    }

    //endregion constructor

    public static APGeofenceManager _createInstance(Context context,
                                                 APGeofenceServer server,
                                                 APGoogleApiClient client) {

        // Only the first call's arguments are used; later calls return the existing instance and
        // ignore theirs.
        if (instance == null) {
            instance = new APGeofenceManager(context, server, client);
        }
        return instance;
    }

    public void startTracking(int campaignId) {
        // An already tracked campaign causes neither a write nor a refresh.
        if (!db.containsGeofence(campaignId)) {
            db.addGeofence(campaignId);
            refreshGeofences();
        }
    }

    public void stopTracking(int campaignId) {
        // Refreshes even when the ID was not tracked.
        db.removeGeofence(campaignId);
        refreshGeofences();
    }

    public void stopTracking(List<Integer> campaignIds) {
        // Removes all the IDs and then refreshes once, not once per ID.
        for (Integer campaignId : campaignIds) {
             db.removeGeofence(campaignId);
        }
        refreshGeofences();
    }

    /**
     * Fetches and registers the geofences of the tracked campaigns again for the current location.
     */
    public void refreshTracking() {
        refreshGeofences();
    }

    public boolean isTracked(int campaignId) {
        return db.containsGeofence(campaignId);
    }

    public List<Integer> getCampaigns() {
        return db.getGeofenceIds();
    }

    public List<Integer> getCampaignIds(int geofenceId) {
        // Re-reads and re-parses the cached JSON on every call. Returns the campaigns that list
        // this geofence, or an empty list when nothing is cached.
        APGeofenceSubset subset = APGeofenceSubsetFactory.create(db.getSubsetJson());
        return (subset != null) ? subset.getCampaignGeofenceIds(geofenceId) : Collections.<Integer>emptyList();
    }

    public void onTransition(GeofencingEvent geofencingEvent) {
        // A null event, or one reporting an error, is dropped without touching the database.
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            return;
        }

        Location location = geofencingEvent.getTriggeringLocation();
        int transition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();

        APGeofenceSubset subset = APGeofenceSubsetFactory.create(db.getSubsetJson());

        boolean broadcast = false;
        List<APGeofenceItem> catchableGeofences = new ArrayList<>();

        for (Geofence geofence : triggered) {
            try {
                // Request IDs are the decimal geofence IDs set in buildGeofenceList; a non-numeric
                // ID is skipped.
                int id = Integer.parseInt(geofence.getRequestId());

                // The ID -1 marks the broadcast root. The root is not in the subset's child list
                // and is never passed to listeners.
                if (id == APGeofenceSubset.DEFAULT_BC_ID) {
                    broadcast = true;
                }
                else if (subset != null) {
                    APGeofenceItem item = subset.getGeofence(id);
                    if (item != null) {
                        catchableGeofences.add(item);
                    }
                }

            } catch (NumberFormatException ignored) {
            }
        }

        // ENTER stamps the start time and EXIT turns it into a duration on the items before the
        // signal is emitted; DWELL and other codes only emit. Example: entering at 60000 and
        // exiting at 180000 gives a visitDuration of 120000.
        if (!catchableGeofences.isEmpty()) {
            switch (transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    db.markVisitStart(catchableGeofences, System.currentTimeMillis());
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    db.updateVisitDurations(catchableGeofences, System.currentTimeMillis());
                    break;
                default:
                    break;
            }

            geofenceTransitionSignal.emit(this, new TransitionArg(catchableGeofences, transition));
        }

        // If we got broadcast geofence exit, refresh our local geofences - its better to do so at this point, because we already
        // have a location object
        if (broadcast && transition == Geofence.GEOFENCE_TRANSITION_EXIT && location != null) {
            // Runs after the transition signal, so listeners see the transition before the subset
            // is replaced.
            syncGeofences(location.getLatitude(), location.getLongitude());
        }
    }

    //region Private Methods

    private void refreshGeofences() {
        // The sync waits for the client's location callback; nothing is synced if it never fires.
        client.requestCurrentLocation(new APGoogleApiClient.LocationListener() {
            @Override
            public void onLocationChanged(double latitude, double longitude) {
                syncGeofences(latitude, longitude);
            }
        });
    }

    private void syncGeofences(final double latitude, final double longitude) {
        // Clearing first means onTransition and getCampaignIds see no subset until a new one has
        // been registered.
        db.clearSubsetJson();
        // The removal result arrives through its own callback and is not awaited before the fetch
        // starts.
        removeAllRegisteredGeofences();

        // With no tracked campaigns nothing is fetched, which leaves no registered geofences and
        // no cached JSON.
        List<Integer> ids = new ArrayList<>(db.getGeofenceIds());
        if (!ids.isEmpty()) {
            server.fetch(latitude, longitude, ids, new APGeofenceServer.Listener() {
                @Override
                public void onSuccess(final String json) {
                    // An unparseable response leaves everything cleared.
                    final APGeofenceSubset subset = APGeofenceSubsetFactory.create(json);
                    if (subset != null) {
                        List<Geofence> geofences = buildGeofenceList(subset);
                        client.addGeofences(geofences, new APGoogleApiClient.ResultListener() {

                            @Override
                            public void onResult(int statusCode) {
                                // The JSON is saved, the visits are synced and the signal is
                                // emitted only for SUCCESS. For any other code the cache stays
                                // empty.
                                if (statusCode == APGoogleApiClient.ResultListener.SUCCESS) {
                                    db.saveSubsetJson(json);
                                    db.syncVisits(subset.getGeofences());
                                    geofencesAddedSignal.emit(this, new GeofencesAddedArg(subset));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void removeAllRegisteredGeofences() {
        client.removeAllGeofences(new APGoogleApiClient.ResultListener() {
            @Override
            public void onResult(int statusCode) {
                if (statusCode == APGoogleApiClient.ResultListener.SUCCESS) {
                    allGeofencesRemovedSignal.emit(this, new AllGeofencesRemovedArg());
                }
            }
        });
    }

    private List<Geofence> buildGeofenceList(APGeofenceSubset subset) {
        List<Geofence> result = new ArrayList<>();
        try {
            // The root is registered for EXIT only; leaving it is what triggers the resync in
            // onTransition.
            final APGeofenceItem bcGeofence = subset.getRoot();
            result.add(new Geofence.Builder()
                    .setRequestId(Integer.toString(bcGeofence.id))
                    .setCircularRegion(bcGeofence.latitude, bcGeofence.longitude, bcGeofence.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            final List<APGeofenceItem> geofences = subset.getGeofences();
            for (APGeofenceItem gfItem : geofences) {
                // Each child uses its dwell as the loitering delay and reports enter, dwell and
                // exit.
                result.add(new Geofence.Builder()
                        .setRequestId(Integer.toString(gfItem.id))
                        .setCircularRegion(gfItem.latitude, gfItem.longitude, gfItem.radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setLoiteringDelay(gfItem.dwell)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        } catch (Exception e) {
        }

        // Holds the root first, then each child in subset order. If a builder throws, the list
        // keeps only what was built before it.
        return result;
    }

    //endregion
}
