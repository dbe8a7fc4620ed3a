/*
 * Sets the app's launcher badge count by sending two broadcasts with the same count. The first
 * names the entry activity's component; the second names only the package. The context and both
 * names come from the APBadge base class.
 */
package com.zentedor.ape.ui.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * This class is to manage the HTC launcher badges.
 */
public class HTCBadge extends APBadge {

    private static final String ACTION_SET_NOTIFICATION = "com.htc.launcher.action.SET_NOTIFICATION";
    private static final String ACTION_UPDATE_SHORTCUT = "com.htc.launcher.action.UPDATE_SHORTCUT";

    public HTCBadge(Context context) {
        super(context);
    }

    @Override
    protected void createBadge(int count) {
        ComponentName component = new ComponentName(getContextPackageName(), getEntryActivityName());

        Intent notification = new Intent(ACTION_SET_NOTIFICATION);
        // The component goes out in flattened short form, which carries both the package and the
        // class.
        notification.putExtra("com.htc.launcher.extra.COMPONENT", component.flattenToShortString());
        notification.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(notification);

        // This second broadcast is keyed by package name alone, for receivers that listen for
        // shortcut updates instead.
        Intent shortcut = new Intent(ACTION_UPDATE_SHORTCUT);
        shortcut.putExtra("packagename", getContextPackageName());
        shortcut.putExtra("count", count);
        context.sendBroadcast(shortcut);
    }
}
