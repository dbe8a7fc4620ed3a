/*
 * Sends one broadcast whose extras all share the same prefix. They name the entry activity and the
 * package, and carry the count as text.
 */
package com.zentedor.ape.ui.badge;

import android.content.Context;
import android.content.Intent;

/**
 * This class is to manage the Sony launcher badges.
 */
public class SonyBadge extends APBadge {

    private static final String ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String EXTRA_PREFIX = "com.sonyericsson.home.intent.extra.badge.";

    public SonyBadge(Context context) {
        super(context);
    }

    @Override
    protected void createBadge(int count) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_PREFIX + "ACTIVITY_NAME", getEntryActivityName());
        // The badge is shown only for a positive count. For zero or a negative count the broadcast
        // still carries the count text, but asks for it to be hidden.
        intent.putExtra(EXTRA_PREFIX + "SHOW_MESSAGE", count > 0);
        intent.putExtra(EXTRA_PREFIX + "MESSAGE", String.valueOf(count));
        intent.putExtra(EXTRA_PREFIX + "PACKAGE_NAME", getContextPackageName());
        context.sendBroadcast(intent);
    }
}
