/*
 * Routes each incoming campaign notification to the status bar, an in-app screen, the stored inbox
 * or a single pending slot, and exposes the stored inbox to a message-center UI. A JSON payload is
 * turned into an APNotification and paired with its campaign. processNotification then decides
 * what happens, using the subscription setting and the extraFlag, inAppFlag and mediaContent
 * flags. Stored notifications live in APNotificationDB. Each change made through saveNotification,
 * deleteNotification or refresh calls notifyChanged, which calls the registered listeners and sets
 * the launcher badge to the pending count. One instance is created lazily and kept in a static
 * field.
 */
package com.zentedor.ape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.zentedor.ape.ui.badge.APBadge;
import com.zentedor.ape.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class APNotificationManager {

    /**
     * Set by the first getInstance call; later calls return it and ignore the AudiencePlus they
     * pass.
     */
    private static APNotificationManager instance;

    /**
     * Observers called both when the database reports a change itself and when notifyChanged runs;
     * addListener keeps null and duplicate entries out of it.
     */
    private List<APNotificationDB.DBChangedListener> listeners = null;

    /**
     * Holds the saved notifications plus the filter mode, search query and sort order that the
     * visible-list getters depend on.
     */
    private APNotificationDB db = null;

    private AudiencePlus plus;

    /**
     * One-slot holder for a notification that could not be shown yet; a newer one overwrites it,
     * and showPendingNotification empties it.
     */
    private APNotification pendingNotification = null;

    /**
     * Scans every stored notification; campaignId is unboxed, so ids are compared by value, not by
     * Integer identity.
     */
    boolean containsCampaign(Integer campaignId) {
        for (APNotification next : this.db) {
            if (next.campaignId == campaignId.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The database's change listener is replaced by one that forwards to this manager's list, so
     * observers register here rather than on the database.
     */
    private APNotificationManager(AudiencePlus plus) {
        this.plus = plus;
        this.listeners = new ArrayList<>();
        APNotificationDB.DBChangedListener changeListener = new APNotificationDB.DBChangedListener() {
            @Override
            public void onDBChanged() {
                Iterator<APNotificationDB.DBChangedListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().onDBChanged();
                }
            }
        };
        this.db = APNotificationDB.getInstance(this.plus.getApplication());
        this.db.setChangeListener(changeListener);
    }

    static APNotificationManager getInstance(AudiencePlus plus) {
        if (instance == null) {
            instance = new APNotificationManager(plus);
        }
        return instance;
    }

    void onActivityChanged(Activity activity) {
    }

    /**
     * A payload that is not valid JSON is dropped without any report.
     */
    void onNotificationReceived(int campaignId, String json) {
        try {
            onNotificationReceived(campaignId, new JSONObject(json));
        } catch (JSONException unused) {
        }
    }

    void onNotificationReceived(int campaignId, JSONObject json) {
        try {
            // A null result from the factory means the payload produced no notification, and
            // nothing further happens; a JSONException while building it is swallowed the same
            // way.
            APNotification notification = APNotificationFactory.create(campaignId, json, this.plus.getProperties());
            if (notification != null) {
                APCampaign campaign = null;
                if (this.plus.campaignManager != null) {
                    // The lookup uses both ids; with no campaign manager or no match, endDate
                    // becomes null and 0 is passed as the campaign's notification id.
                    campaign = this.plus.campaignManager.findCampaign(campaignId, notification.notificationId);
                }
                notification.endDate = campaign != null ? campaign.stop : null;
                processNotification(notification, campaign != null ? campaign.pnid : 0);
            }
        } catch (JSONException unused) {
        }
    }

    /**
     * Makes one unforced display attempt and clears the slot afterwards, whether or not
     * displayNotification actually opened a screen.
     */
    void showPendingNotification() {
        if (this.pendingNotification != null) {
            displayNotification(this.pendingNotification, false);
            setPendingNotification(null);
        }
    }

    /**
     * With the subscription off, or no settings manager, the notification is only stored. With it
     * on, extraFlag is checked before inAppFlag. For example, a notification with both flags and
     * mediaContent set is posted to the status bar, shown or parked, and stored, and the in-app
     * branch is never reached.
     */
    private void processNotification(APNotification notification, int campaignNotificationId) {
        // A mismatch between the notification id and the campaign's id, including 0 when no
        // campaign was found, is reported to the log manager.
        if (notification.notificationId != campaignNotificationId && this.plus.logManager != null) {
            this.plus.logManager.sendEventValues(notification.campaignId, notification.notificationId, campaignNotificationId);
        }
        boolean enabled = this.plus.settingsManager != null ? this.plus.settingsManager.getNotificationSubscription() : false;
        if (enabled) {
            if (notification.extraFlag) {
                Application application = this.plus.getApplication();
                if (application != null) {
                    AudiencePlusSetup setup = this.plus.getSetup();
                    // Action context 1 is written into every intent the built notification
                    // carries.
                    Notification systemNotification = buildNotification(notification, application, 1, setup != null ? setup.getIconResource() : 0);
                    NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                    // only post to the status bar if this notification is not stored yet
                    if (this.db.findById(notification.notificationId) == null) {
                        // The campaign id serves as the system notification id, so a later
                        // notification of the same campaign replaces the earlier one in the status
                        // bar.
                        notificationManager.notify(notification.campaignId, systemNotification);
                    }
                    if (notification.mediaContent) {
                        if (this.plus.isCurrentActivityNotifiable()) {
                            displayNotification(notification, false);
                        } else {
                            setPendingNotification(notification);
                        }
                        // Saving comes after the findById check; saving first would make every new
                        // notification look already stored and skip the status-bar post.
                        saveNotification(notification);
                    }
                }
            } else if (notification.inAppFlag) {
                // In-app notifications are stored only with media content; without it they reach
                // the screen through the database's disposable slot.
                if (notification.mediaContent) {
                    saveNotification(notification);
                }
                // Shown only when its id differs from the campaign's id. In the background it is
                // parked only if the lifetime manager reports a pending change; otherwise it is
                // not displayed.
                if (notification.notificationId != campaignNotificationId && this.plus.lifetimeManager != null) {
                    if (!this.plus.lifetimeManager.isInBackground()) {
                        if (this.plus.isCurrentActivityNotifiable()) {
                            displayNotification(notification, false);
                        } else {
                            setPendingNotification(notification);
                        }
                    } else if (this.plus.lifetimeManager.isPendingChange()) {
                        setPendingNotification(notification);
                    }
                }
            } else if (notification.mediaContent) {
                // With neither flag set, the notification is kept only if it has media content,
                // and otherwise discarded.
                saveNotification(notification);
            }
        } else {
            saveNotification(notification);
        }
    }

    private void setPendingNotification(APNotification notification) {
        this.pendingNotification = notification;
    }

    void addListener(APNotificationDB.DBChangedListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    void removeListener(APNotificationDB.DBChangedListener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    APNotificationDB getDb() {
        return this.db;
    }

    /**
     * The visible list and the position-based getters reflect the current filter mode, search
     * query and sort order, so a position is only meaningful under the same settings.
     */
    List<APNotification> getNotifications() {
        return this.db.getVisibleNotifications();
    }

    APNotification getNotification(int position) {
        return this.db.getVisibleNotification(position);
    }

    int getNotificationCount() {
        return this.db.getVisibleCount();
    }

    /**
     * Counts pending notifications, the same number notifyChanged writes to the badge.
     */
    int getUnreadCount() {
        return this.db.countPending();
    }

    void setFilterMode(int filterMode) {
        this.db.setFilterMode(filterMode);
    }

    int getFilterMode() {
        return this.db.getFilterMode();
    }

    void setFilter(String filter) {
        this.db.setSearchQuery(filter);
    }

    String getFilter() {
        return this.db.getSearchQuery();
    }

    /**
     * Forced display opens the notification screen whenever there is a current activity, whatever
     * its in-app flag.
     */
    void showNotification(int position) {
        displayNotification(getNotification(position), true);
    }

    /**
     * Side effects run only when the database reports an actual removal. The status-bar entry is
     * cancelled by campaign id, the id used when it was posted.
     */
    void deleteNotification(APNotification notification) {
        if (this.db.removeNotification(notification)) {
            ((NotificationManager) this.plus.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notification.getCampaignId());
            notifyChanged();
            if (this.plus.programManager != null) {
                this.plus.programManager.notifyNotificationDeleted(notification.campaignId, notification.notificationId);
            }
        }
    }

    void deleteNotification(int position) {
        deleteNotification(this.db.getVisibleNotification(position));
    }

    /**
     * SORT_MODE_DESCENDENT sorts newest first and SORT_MODE_ASCENDANT oldest first. Any other
     * value leaves the order unchanged.
     */
    void setSortMode(int sortMode) {
        if (sortMode == AudiencePlus.MessageCenter.SORT_MODE_DESCENDENT) {
            this.db.setSortDescending(true);
        } else if (sortMode == AudiencePlus.MessageCenter.SORT_MODE_ASCENDANT) {
            this.db.setSortDescending(false);
        }
    }

    public int getSortMode() {
        // Reports SORT_MODE_ASCENDANT for every state that is not descending.
        return this.db.isSortedByDescendingDate() ? AudiencePlus.MessageCenter.SORT_MODE_DESCENDENT : AudiencePlus.MessageCenter.SORT_MODE_ASCENDANT;
    }

    /**
     * Listeners and badge are refreshed only when the database reports the save as a change.
     */
    private void saveNotification(APNotification notification) {
        if (this.db.saveNotification(notification)) {
            notifyChanged();
        }
    }

    @SuppressLint("SimpleDateFormat")
    Notification buildNotification(APNotification notification, Context context, int actionContext, int smallIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(smallIcon);
        Bitmap iconBitmap = loadBitmap(notification.getIconInfo());
        builder.setLargeIcon(ScreenUtils.scaleToAppLauncherIcon(context, iconBitmap));
        builder.setContentTitle(notification.title);
        builder.setContentText(notification.text);
        builder.setTicker(notification.title);
        if (notification.createdDate != null) {
            builder.setWhen(notification.createdDate.getTime());
        }
        Intent intent = new Intent(context, APNotificationActionService.class);
        intent.putExtra("com.zentedor.ape.extra.campaign-id", notification.campaignId);
        intent.putExtra("com.zentedor.ape.extra.notification-id", notification.notificationId);
        intent.setAction("com.zentedor.ape.action.delete");
        intent.putExtra("com.zentedor.ape.extra.action-context", actionContext);
        // The notification id is the request code, and FLAG_UPDATE_CURRENT rewrites the extras of
        // a matching existing PendingIntent instead of creating a second one.
        builder.setDeleteIntent(PendingIntent.getService(context, notification.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (notification.alert != null) {
            // Without an alert object the builder's defaults are left untouched.
            int defaults = 0;
            // Each enabled flag adds one system default; vibrate and sound alone give
            // DEFAULT_VIBRATE | DEFAULT_SOUND, and all three false set no defaults at all.
            if (notification.alert.vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (notification.alert.light) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }
            if (notification.alert.sound) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);
        }
        if (notification.textAction != null) {
            // The body tap uses index 0 and buttons use 1 upwards, so their request codes never
            // coincide for the same notification.
            builder.setContentIntent(createActionIntent(context, notification, "com.zentedor.ape.action.touch", notification.textAction, 0, actionContext));
        }
        if (notification.actions != null) {
            for (int i = 0; i < notification.actions.size(); i++) {
                APNotification.Action action = notification.actions.get(i);
                PendingIntent pendingIntent = createActionIntent(context, notification, "com.zentedor.ape.action.button", action, i + 1, actionContext);
                // Buttons get no icon, resource 0.
                builder.addAction(0, action.caption, pendingIntent);
            }
        }
        // With textFlag set, a picture is used only when there is no text. Otherwise the
        // picture wins, and text is used only when there is no image info. Image info whose bitmap
        // is not in the cache leaves the notification without a big style.
        if (notification.bigContent != null) {
            if (notification.bigContent.textFlag) {
                if (notification.bigContent.text != null) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(notification.bigContent.text);
                    builder.setStyle(bigTextStyle);
                } else if (notification.bigContent.image != null) {
                    Bitmap bigBitmap = loadBitmap(notification.bigContent.image);
                    if (bigBitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bigBitmap);
                        // With no large icon of its own, the big picture stands in: from Lollipop
                        // on it is set on the builder, before that only on the expanded style. An
                        // existing large icon is left as it is.
                        if (iconBitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setLargeIcon(bigBitmap);
                        } else if (iconBitmap == null) {
                            bigPictureStyle.bigLargeIcon(bigBitmap);
                        }
                        // The line under the picture is the ordinary notification text.
                        bigPictureStyle.setSummaryText(notification.text);
                        builder.setStyle(bigPictureStyle);
                    }
                }
            } else if (notification.bigContent.image != null) {
                Bitmap bigBitmap = loadBitmap(notification.bigContent.image);
                if (bigBitmap != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bigBitmap);
                    // Same large-icon handling as in the text-first branch.
                    if (iconBitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setLargeIcon(bigBitmap);
                    } else if (iconBitmap == null) {
                        bigPictureStyle.bigLargeIcon(bigBitmap);
                    }
                    bigPictureStyle.setSummaryText(notification.text);
                    builder.setStyle(bigPictureStyle);
                }
            } else if (notification.bigContent.text != null) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(notification.bigContent.text);
                builder.setStyle(bigTextStyle);
            }
        }
        return builder.build();
    }

    /**
     * Returns null when there is no resource manager or no image info; otherwise returns whatever
     * the resource manager yields for the image id.
     */
    Bitmap loadBitmap(APNotification.ImageInfo imageInfo) {
        if (this.plus.resourceManager != null && imageInfo != null) {
            return this.plus.resourceManager.loadBitmap(imageInfo.imageId);
        }
        return null;
    }

    @NonNull
    static PendingIntent createActionIntent(Context context, APNotification notification, String intentAction, APNotification.Action action, int index, int actionContext) {
        // Worked request code: notification id 3 with index 2 gives 3 << 8 = 768, the mask clears
        // the sign bit, and 768 + 2 = 770; indexes 0 to 255 stay inside one notification's block
        // of 256.
        Intent intent = APNotificationActionService.createIntent(context, notification, intentAction, action, index, actionContext);
        // request code unique per notification and action index
        return PendingIntent.getService(context, (notification.notificationId << 8 & 0x7fffffff) + index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing without a current activity. Unforced, an open APNotificationActivity is
     * relaunched only for the same campaign id, and any other activity only for in-app
     * notifications.
     */
    private void displayNotification(APNotification notification, boolean force) {
        Activity currentActivity = this.plus.getCurrentActivity();
        if (currentActivity != null) {
            if (force) {
                startNotificationActivity(notification, currentActivity);
            } else if (currentActivity.getClass().getSimpleName().equals(APNotificationActivity.class.getSimpleName())) {
                if (notification.campaignId == ((APNotificationActivity) currentActivity).getCurrentNotificationCid()) {
                    startNotificationActivity(notification, currentActivity);
                }
            } else if (notification.inAppFlag) {
                startNotificationActivity(notification, currentActivity);
            }
        }
    }

    /**
     * In-app notifications without media are not saved by processNotification, so they are handed
     * over through the database's disposableNotification field; all others are passed by id for
     * the activity to look up.
     */
    private void startNotificationActivity(APNotification notification, Context context) {
        Intent intent = new Intent(context, APNotificationActivity.class);
        if (notification.inAppFlag && !notification.mediaContent) {
            this.db.disposableNotification = notification;
        } else {
            intent.putExtra("nid", notification.notificationId);
        }
        // CLEAR_TOP removes the activities above an existing notification screen, so a relaunch
        // reuses it instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Listeners are called before the badge; an exception from APBadge is swallowed, so a badge
     * failure never reaches the caller.
     */
    void notifyChanged() {
        for (APNotificationDB.DBChangedListener listener : this.listeners) {
            listener.onDBChanged();
        }
        try {
            APBadge.setBadge(this.plus.getApplication(), this.db.countPending());
        } catch (Exception unused) {
        }
    }

    void refresh() {
        // Expiry is judged against the current time, and listeners are notified even if nothing
        // was removed.
        this.db.removeExpired(new Date());
        notifyChanged();
    }
}
