/*
 * Keys and codes of campaign command messages: "v" holds the version, "cid" the id and "ct" the
 * type (0 notification, 1 delayed, 2 immediate). "cmd" holds the command (0 inline add, 1 add, 4
 * remove); the remaining keys name campaign fields.
 */
package com.zentedor.ape;

class APCampaignTags {

    static final String PACKAGE_NAME = "com.zentedor.ape";

    static final String KEY_VERSION = "v";

    static final String VERSION_1_0 = "1.0";

    static final String KEY_CAMPAIGN_ID = "cid";

    static final String KEY_CAMPAIGN_TYPE = "ct";

    static final int CAMPAIGN_TYPE_NOTIFICATION = 0;

    static final int CAMPAIGN_TYPE_DELAYED = 1;

    static final int CAMPAIGN_TYPE_IMMEDIATE = 2;

    static final String KEY_COMMAND = "cmd";

    static final int CMD_ADD_INLINE = 0;

    static final int CMD_ADD = 1;

    static final int CMD_REMOVE = 4;

    static final String KEY_URL = "url";

    static final String KEY_TOKEN = "tkn";

    static final String KEY_ENCRYPTION_KEY = "key";

    static final String KEY_ALGORITHM = "algo";

    static final String KEY_START = "start";

    static final String KEY_STOP = "stop";
}
