/*
 * Parses the server's geofence JSON into an APGeofenceSubset. It returns null for null or empty
 * input, for input without a gf-bc object, and on any JSONException. The gf-bc object sets the
 * root, each object in gf-array becomes a child geofence, and each object in cp-array links a
 * campaign ID to geofence IDs. Absent fields are read with the APGeofenceSubset DEFAULT_*
 * constants passed as fallbacks. The same method parses both the fresh server response and the
 * copy cached in APGeofenceDB.
 */
package com.zentedor.ape.geofence;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APGeofenceSubsetFactory {

    public static final String TAG_VERSION = "version";
    public static final String TAG_BC = "gf-bc";
    public static final String TAG_BC_LATITUDE = "latitude";
    public static final String TAG_BC_LONGITUDE = "longitude";
    public static final String TAG_BC_RADIUS = "radius";
    public static final String TAG_GEOFENCES = "gf-array";
    public static final String TAG_GEOFENCES_ID = "gid";
    public static final String TAG_GEOFENCES_LATITUDE = "lat";
    public static final String TAG_GEOFENCES_LONGITUDE = "lon";
    public static final String TAG_GEOFENCES_RADIUS = "radius";
    public static final String TAG_GEOFENCES_DWELL = "dwell";
    public static final String TAG_GEOFENCES_CATEGORY = "cat";
    public static final String TAG_GEOFENCES_TAGS = "tags";
    public static final String TAG_CAMPAIGNS = "cp-array";
    public static final String TAG_CAMPAIGN_ID = "cid";
    public static final String TAG_CAMPAIGN_GEOFENCEIDS = "gids";

    static public APGeofenceSubset create(String json) {
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        try {
            final JSONObject fullObj = new JSONObject(json);
            // Only the root is required; gf-array and cp-array may be absent.
            if (!fullObj.has(TAG_BC)) {
                return null;
            }

            final JSONObject bcObj = fullObj.getJSONObject(TAG_BC);
            // A missing or non-positive radius ends up as 10000 through the constructor's check.
            final APGeofenceSubset result = new APGeofenceSubset(
                    APJSONUtils.getValue(bcObj, TAG_BC_LATITUDE, APGeofenceSubset.DEFAULT_BC_LATITUDE),
                    APJSONUtils.getValue(bcObj, TAG_BC_LONGITUDE, APGeofenceSubset.DEFAULT_BC_LONGITUDE),
                    APJSONUtils.getValue(bcObj, TAG_BC_RADIUS, APGeofenceSubset.DEFAULT_BC_RADIUS));

            if (fullObj.has(TAG_GEOFENCES)) {
                final JSONArray geofences = fullObj.getJSONArray(TAG_GEOFENCES);

                for (int i=0; i < geofences.length(); ++i) {
                    // optJSONObject returns null for entries that are not objects, and those are
                    // skipped instead of failing the parse.
                    final JSONObject geofence = geofences.optJSONObject(i);
                    if (geofence != null) {
                        // Example: {"gid":5,"lat":1.5,"lon":2.5} yields geofence 5 at that point
                        // with radius 100, dwell 0, category 0 and no tags.
                        result.addGeofence(
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_ID, APGeofenceSubset.DEFAULT_GF_ID),
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_LATITUDE, APGeofenceSubset.DEFAULT_GF_LATITUDE),
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_LONGITUDE, APGeofenceSubset.DEFAULT_GF_LONGITUDE),
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_RADIUS, APGeofenceSubset.DEFAULT_GF_RADIUS),
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_DWELL, APGeofenceSubset.DEFAULT_GF_DWELL),
                                APJSONUtils.getValue(geofence, TAG_GEOFENCES_CATEGORY, APGeofenceSubset.DEFAULT_GF_CATEGORY),
                                APJSONUtils.getIntegerValues(geofence, TAG_GEOFENCES_TAGS, Collections.<Integer>emptyList()));
                    }
                }
            }

            if (fullObj.has(TAG_CAMPAIGNS)) {
                final JSONArray campaigns = fullObj.getJSONArray(TAG_CAMPAIGNS);

                for (int i = 0; i < campaigns.length(); ++i) {
                    final JSONObject campaign = campaigns.optJSONObject(i);
                    if (campaign != null) {
                        // Campaign entries without a cid, or with a cid of -1, are skipped.
                        int campaignId = APJSONUtils.getValue(campaign, TAG_CAMPAIGN_ID, -1);
                        if (campaignId != -1) {
                            final List<Integer> ids = new ArrayList<>();
                            // Unlike the other fields, gids is required. A missing gids array or a
                            // non-integer element throws JSONException, and the whole parse then
                            // returns null.
                            final JSONArray arr = campaign.getJSONArray(TAG_CAMPAIGN_GEOFENCEIDS);
                            for (int j = 0; j < arr.length(); ++j) {
                                ids.add(arr.getInt(j));
                            }
                            result.addCampaign(campaignId, ids);
                        }
                    }
                }
            }

            return result;
        } catch (JSONException ignored) {
        }

        return null;
    }
}
