/*
 * Builds an APCampaign from the JSON keys tkn, key, algo, start and stop, passing null as each
 * default, and sets both pnid and cnid to zero. The constructor takes stop before start.
 */
package com.zentedor.ape;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class APCampaignFactory {
    static APCampaign fromJson(JSONObject json) throws JSONException {
        String token = APJSONUtils.getValue(json, "tkn", null);
        String key = APJSONUtils.getValue(json, "key", null);
        String algo = APJSONUtils.getValue(json, "algo", null);
        Date start = DateUtils.parse(APJSONUtils.getValue(json, "start", null));
        Date stop = DateUtils.parse(APJSONUtils.getValue(json, "stop", null));
        return new APCampaign(stop, start, token, key, algo, 0, 0);
    }
}
