/*
 * Sets a number on the app's launcher icon. It finds which home launcher package the device
 * resolves for the home intent and hands the work to a launcher-specific subclass. setBadge checks
 * the count, maps the package to a HomeLauncherPackage constant, builds the matching subclass with
 * the caller's Context and calls its createBadge. Subclasses use the shared context,
 * getEntryActivityName and getContextPackageName to address the app. Unsupported counts and
 * unsupported launchers both surface as APBadgeException.
 */
package com.zentedor.ape.ui.badge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * <p>
 * This allow to add a badge to your app icon in diferents android
 * launchers like Sony, Samsung, LG and HTC.
 * </p>
 * <p>
 * Example:
 * try {
 *     APBadge.setBadge(context, 10);
 * } catch (APBadgeException e) {
 *     e.printStackTrace();
 * }
 * This will add a badge with the value 10 to the app.
 * </p>
 */
public abstract class APBadge {

    /**
     * Inclusive bounds: 0 and 99 are accepted, while -1 and 100 throw.
     */
    private static final int MIN_COUNT = 0;
    private static final int MAX_COUNT = 99;

    private static final String UNSUPPORTED_COUNT_MESSAGE = "Count for this badge isn't supported \"%d\"";
    private static final String UNSUPPORTED_LAUNCHER_MESSAGE = "APBadge doesn't support this home launcher \"%s\"";

    protected Context context;

    protected APBadge(Context context) {
        this.context = context;
    }

    protected abstract void createBadge(int count);

    /**
     * This will show a badge count on the program icon.
     *
     * @param context Context where the badge will be shown.
     * @param count   Number to show on the badge icon.
     * @throws APBadgeException The exception is thrown if the badge isn't supported for the phone.
     */
    @SuppressLint("DefaultLocale")
    public static void setBadge(Context context, int count) throws APBadgeException {
        // A null context returns quietly, sets no badge and throws nothing.
        if (context == null)
            return;

        if (count < MIN_COUNT || count > MAX_COUNT) {
            String message = String.format(UNSUPPORTED_COUNT_MESSAGE, count);
            throw new APBadgeException(message);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // MATCH_DEFAULT_ONLY limits resolution to activities in the default category, which gives
        // the home activity that handles the home intent.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        // fromString throws for any package not listed in the enum, so only listed launchers reach
        // the switch.
        HomeLauncherPackage homeLauncherPackage = HomeLauncherPackage.fromString(currentHomePackage);

        APBadge badge = null;

        switch (homeLauncherPackage) {
            case SAMSUNG:
                badge = new SamsungBadge(context);
                break;
            case LG:
                badge = new LGBadge(context);
                break;
            case HTC:
                badge = new HTCBadge(context);
                break;
            case SONY:
                badge = new SonyBadge(context);
                break;
            // Reached for ANDROID, which is listed in the enum but has no badge subclass, so it
            // still throws, with the launcher package in the message.
            default:
                String message = String.format(UNSUPPORTED_LAUNCHER_MESSAGE, currentHomePackage);
                throw new APBadgeException(message);
        }

        badge.createBadge(count);
    }

    /**
     * Class name of the activity the platform would launch for this app's package; SamsungBadge
     * stores it in its class column.
     */
    protected String getEntryActivityName() {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        return launchIntent.getComponent().getClassName();
    }

    protected String getContextPackageName() {
        return context.getPackageName();
    }

    private enum HomeLauncherPackage {
        SONY("com.sonyericsson.home"),
        SAMSUNG("com.sec.android.app.launcher"),
        LG("com.lge.launcher2"),
        HTC("com.htc.launcher"),
        ANDROID("com.android.launcher");

        /**
         * Full launcher package name; toString returns it, and fromString matches it with exact,
         * case-sensitive equality.
         */
        private String packageName;

        HomeLauncherPackage(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public String toString() {
            return packageName;
        }

        public static HomeLauncherPackage fromString(String text) throws APBadgeException {
            for (HomeLauncherPackage hlp : HomeLauncherPackage.values()) {
                if (hlp.toString().equals(text)) {
                    return hlp;
                }
            }

            throw new APBadgeException(String.format(UNSUPPORTED_LAUNCHER_MESSAGE, text));
        }
    }
}
