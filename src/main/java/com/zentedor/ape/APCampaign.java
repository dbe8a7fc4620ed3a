/*
 * Immutable record of one stored campaign; every field is set once in the constructor. The tests
 * build it with a token and an optional key to fetch content, and read cnid back from the campaign
 * store.
 */
package com.zentedor.ape;

import java.util.Date;

/**
 * A stored campaign: its validity window, the token and key used to fetch and decrypt its
 * content, and the previous (pnid) and current (cnid) notification ids.
 */
class APCampaign {
    final Date stop;
    final Date start;
    final String token;
    final String key;
    final String algo;
    final int pnid;
    final int cnid;

    APCampaign(Date stop, Date start, String token, String key, String algo, int pnid, int cnid) {
        this.stop = stop;
        this.start = start;
        this.token = token;
        this.key = key;
        this.algo = algo;
        this.pnid = pnid;
        this.cnid = cnid;
    }
}
