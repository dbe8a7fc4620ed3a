/*
 * Holds one fetched geofence set: a broadcast root geofence with ID -1, the child geofences, and a
 * map from geofence ID to the campaign IDs that use it. APGeofenceSubsetFactory builds it through
 * the package-private constructor, addGeofence and addCampaign. APGeofenceManager reads it to
 * register geofences and to resolve transitions.
 */
package com.zentedor.ape.geofence;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class APGeofenceSubset {

    public static final int DEFAULT_BC_ID = -1;
    public static final double DEFAULT_BC_LATITUDE = 0.0;
    public static final double DEFAULT_BC_LONGITUDE = 0.0;
    public static final float DEFAULT_BC_RADIUS = 10000.0f;
    public static final int DEFAULT_BC_DWELL = 0;
    public static final int DEFAULT_BC_CATEGORY = -1;

    public static final int DEFAULT_GF_ID = 0;
    public static final double DEFAULT_GF_LATITUDE = 0.0;
    public static final double DEFAULT_GF_LONGITUDE = 0.0;
    public static final float DEFAULT_GF_RADIUS = 100.0f;
    public static final int DEFAULT_GF_DWELL = 0;
    public static final int DEFAULT_GF_CATEGORY = 0;

    private APGeofenceItem root;
    private List<APGeofenceItem> geofences;
    private Map<Integer, List<Integer>> campaignGeofenceIds;

    //region Constructors

    APGeofenceSubset(double latitude, double longitude, float radius) {
        this.geofences = new ArrayList<>();
        this.campaignGeofenceIds = new ArrayMap<>();

        // A radius of 0 or less becomes 10000, the root default. The root always gets ID -1, dwell
        // 0 and category -1.
        if (radius <= 0f) {
            radius = DEFAULT_BC_RADIUS;
        }

        this.root = new APGeofenceItem(DEFAULT_BC_ID, latitude, longitude, radius,
                DEFAULT_BC_DWELL, DEFAULT_BC_CATEGORY, Collections.<Integer>emptyList());
    }
    //endregion

    void addGeofence(int geofenceId, double latitude, double longitude, float radius,
                     int dwell, int category, List<Integer> tags) {

        // A radius of 0 or less becomes 100, so the item's own clamp to 0 is never reached from
        // here.
        if (radius <= 0f) {
            radius = DEFAULT_GF_RADIUS;
        }

        final APGeofenceItem item = new APGeofenceItem(geofenceId, latitude, longitude, radius,
                dwell, category, tags);

        geofences.add(item);
    }

    /**
     * Inverts the mapping from campaign-to-geofences into geofence-to-campaigns. Example: campaign
     * 9 with [1, 2], then campaign 12 with [2], gives 1 to [9] and 2 to [9, 12]. A repeated pair
     * is stored twice.
     */
    void addCampaign(int campaignId, List<Integer> geofenceIds) {
        for (int geofenceId : geofenceIds) {
            if (!campaignGeofenceIds.containsKey(geofenceId)) {
                campaignGeofenceIds.put(geofenceId, new ArrayList<Integer>());
            }
            campaignGeofenceIds.get(geofenceId).add(campaignId);
        }
    }

    //region Getters/Setters

    public APGeofenceItem getRoot() {
        return root;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<APGeofenceItem> getGeofences() {
        return geofences;
    }

    List<Integer> getCampaignGeofenceIds(int geofenceId) {
        List<Integer> result = campaignGeofenceIds.get(geofenceId);

        return result != null ? result : Collections.<Integer>emptyList();
    }

    //endregion

    public APGeofenceItem getGeofence(int geofenceId) {
        // A linear scan that returns the first item with the ID, or null.
        for (APGeofenceItem item : geofences) {
            if (item.id == geofenceId) {
                return item;
            }
        }
        return null;
    }
}
