/*
 * Sends one broadcast carrying the count together with the package name and the entry activity's
 * class name, so a launcher listening for this action can show the count on the app icon.
 */
package com.zentedor.ape.ui.badge;

import android.content.Context;
import android.content.Intent;

/**
 * This class is to manage the LG launcher badges.
 */
public class LGBadge extends APBadge {

    private static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    public LGBadge(Context context) {
        super(context);
    }

    @Override
    protected void createBadge(int count) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", getContextPackageName());
        intent.putExtra("badge_count_class_name", getEntryActivityName());
        context.sendBroadcast(intent);
    }
}
