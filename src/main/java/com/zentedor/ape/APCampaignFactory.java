package com.zentedor.ape;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class APCampaignFactory {
    /**
     * Missing fields become null, and both ids start at 0 until setCnid assigns them.
     */
    static APCampaign fromJson(JSONObject json) throws JSONException {
        String tkn = APJSONUtils.getValue(json, "tkn", null);
        String key = APJSONUtils.getValue(json, "key", null);
        String algo = APJSONUtils.getValue(json, "algo", null);
        String jstart = APJSONUtils.getValue(json, "start", null);
        String jstop = APJSONUtils.getValue(json, "stop", null);
        Date start = DateUtils.parse(jstart);
        Date stop = DateUtils.parse(jstop);
        return new APCampaign(stop, start, tkn, key, algo, 0, 0);
    }
}
