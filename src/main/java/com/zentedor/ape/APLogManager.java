package com.zentedor.ape;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.zentedor.ape.geofence.APGeofenceItem;
import com.zentedor.ape.utils.DateUtils;

import java.util.Date;

/**
 * All log manager logic.
 */

class APLogManager {

    // Singleton.
    private static APLogManager instance = null;

    // Internal variables.
    private final boolean enabled;
    private final Context context;
    private final APProperties properties;
    private final APSettingsManager settings;
    private APCustomLogDescriptor customLogDescriptor = null; //Descriptor used to parse custom logs
    /**
     * Bound to the main looper, so the delayed log is sent on the main thread whichever thread
     * prepared it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delayed send still waiting, if any; replaced on each prepareDelayedLog call.
     */
    private Runnable pendingRunnable;

    private APLogManager(Context context,
                         boolean enabled,
                         APProperties properties,
                         APSettingsManager settings) {
        // Set fields.
        this.context = context;
        this.enabled = enabled;
        this.properties = properties;
        this.settings = settings;
    }

    /**
     * @param context    The current context.
     * @param enabled    True if logging is enabled.
     * @param properties The connection properties.
     * @param settings   Settings object to retrieve location
     * @return Instance of the application lod manager.
     */
    static APLogManager getInstance(Context context,
                                    boolean enabled,
                                    APProperties properties,
                                    APSettingsManager settings){
        // Only the first call builds the instance. Later calls return it and ignore their
        // arguments, so enabled, properties and settings are fixed from then on.
        if (instance == null) {
            instance = new APLogManager(context, enabled, properties, settings);
        }
        return instance;
    }

    /**
     * Flush immediately pending
     */
    void flush() {
        // A null log starts the service with no extras, so nothing new is added to what is already
        // pending.
        if (enabled) {
            // Enqueue.
            send(null);
        }
    }

    // -----------------------
    // API Relative logs.
    // -----------------------

    void sendSessionStart(boolean isSubscribed) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_SESSION_START);
            fillAppInfo(info);
            fillLocation(info);
            fillOsInfo(info);
            fillSimInfo(info);
            fillDeviceInfo(info);
            fillDeviceActivity(info);
            fillSubscription(info, isSubscribed);
            // Enqueue.
            send(info);
        }
    }

    void sendSessionEnd(long duration, boolean isSubscribed) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_SESSION_END);
            fillAppInfo(info);
            fillLocation(info);
            fillOsInfo(info);
            fillSimInfo(info);
            fillDeviceInfo(info);
            fillDeviceActivity(info);
            fillDuration(info, duration);
            fillSubscription(info, isSubscribed);
            // Enqueue.
            send(info);
        }
    }

    void sendEventValues(int campaignId, int cnid, int pnid) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_EVENT_VALUES);
            fillCampaignIds(info, campaignId, cnid, pnid);
            // Enqueue.
            send(info);
        }
    }

    void sendCampaignShown(int campaignId) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_CAMPAIGN_SHOWN);
            fillCampaignShown(info, campaignId);
            // Enqueue.
            send(info);
        }
    }

    void sendCampaignClicked(int campaignId) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_CAMPAIGN_CLICKED);
            // Click logs carry only the campaign id, like shown logs.
            fillCampaignShown(info, campaignId);
            // Enqueue.
            send(info);
        }
    }

    void sendCampaignAction(int campaignId, int cnid) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_CAMPAIGN_ACTION);
            fillCampaign(info, campaignId, cnid);
            // Enqueue.
            send(info);
        }
    }

    /**
     * context here is the action context value and shadows the Context field inside this method.
     */
    void sendAction(int campaignId, int cnid, long context, int index, int type, String notificationState) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_ACTION);
            fillCampaign(info, campaignId, cnid);
            fillActionDetails(info, context, index, type, notificationState);
            // Enqueue.
            send(info);
        }
    }

    void sendCampaignTrigger(int campaignId, int cnid) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_CAMPAIGN_TRIGGER);
            fillCampaign(info, campaignId, cnid);
            // Enqueue.
            send(info);
        }
    }

    void sendCampaignStatus(int campaignId, int cnid) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            fillHeader(info, APLogInfo.TYPE_CAMPAIGN_STATUS);
            fillCampaign(info, campaignId, cnid);
            // Enqueue.
            send(info);
        }
    }

    public void sendGeofenceTransitionLog(int campaignId, APGeofenceItem item, int transition, long duration) {
        if (enabled) {
            // Create log.
            APLogInfo info = new APLogInfo();
            // Fill.
            switch (transition) {
                // Only enter, exit and dwell produce a log; any other code returns without
                // sending.
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    fillHeader(info, APLogInfo.TYPE_GEOFENCE_ENTER);
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    fillHeader(info, APLogInfo.TYPE_GEOFENCE_EXIT);
                    break;
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    fillHeader(info, APLogInfo.TYPE_GEOFENCE_DWELL);
                    break;
                default:
                    // Unsupported transition type
                    return;
            }
            // The geofence item id is stored as the cnid.
            fillCampaignDuration(info, campaignId, item.id, duration);
            // Enqueue.
            send(info);
        }
    }

    // ---------------
    // Helpers.
    // ---------------

    /**
     * Prepare a log that is sent after a short delay, replacing any pending one.
     *
     * @param isSubscribed True if the user is subscribed.
     */
    APLogInfo prepareDelayedLog(boolean isSubscribed) {
        // Log instance.
        final APLogInfo info = new APLogInfo();
        // When disabled, the returned log stays empty and is never sent.
        if (enabled) {
            // Remove previous request.
            handler.removeCallbacks(pendingRunnable);

            // Fill.
            fillHeader(info, APLogInfo.TYPE_DELAYED);
            fillSubscription(info, isSubscribed);

            // Create a new runnable that sends the log.
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    send(info);
                }
            };
            // The runnable holds this same info, and its bundle is only read when the runnable
            // runs. Fields the caller sets within the 5000 ms are therefore included. Another call
            // within that time cancels this send, so only the latest delayed log goes out.
            handler.postDelayed(pendingRunnable, 5000);
        }
        return info;
    }

    /**
     * Prepare common heading for each report.
     *
     * @param info     Log to fill.
     * @param logState The state at which it happened.
     */
    private void fillHeader(APLogInfo info, int logState) {
        // Without properties nothing is set, not even the log type in status.
        if (properties != null) {
            info.setDate(getTimestamp());
            info.setUniqueId(properties.getPropertyValue("com.zentedor.ape.unique-id"));
            info.setRegistrationID(properties.getPropertyValue("com.zentedor.ape.reg-id"));
            info.setProductId(properties.getPropertyValue("com.zentedor.ape.product-id"));
            info.setStatus(logState);
        }
    }

    private String getTimestamp() {
        // Timestamps are in UTC, not device local time.
        return DateUtils.format(new Date(), DateUtils.Zone.UTC);
    }

    /**
     * Fill the app info group.
     * @param info The group to fill.
     */
    private void fillAppInfo(APLogInfo info) {
        if (properties != null) {
            info.setAppVersion(properties.getPropertyValue("com.zentedor.ape.app-version"));
            info.setSdkVersion(properties.getPropertyValue("com.zentedor.ape.sdk-version"));
        }
    }

    /**
     * Fill the action group.
     * @param info The group to fill.
     * @param context The action context.
     * @param index The index of the action.
     * @param type The type of the action.
     */
    private void fillActionDetails(APLogInfo info, long context, int index, int type, String notificationState) {
        info.setActionContext(context);
        info.setActionIndex(index);
        info.setActionType(type);
        info.setNotificationState(notificationState);
    }

    /**
     * Fill the campaign ids.
     * @param info The group to fill.
     * @param campaignId Campaign id.
     * @param cnid Value stored as cnid.
     */
    private void fillCampaign(APLogInfo info, int campaignId, int cnid) {
        info.setCampaignID(campaignId);
        info.setCnid(cnid);
    }

    /**
     * Fill the campaign ids (including pnid).
     * @param info The group to fill.
     * @param campaignId Campaign id.
     * @param cnid Value stored as cnid.
     * @param pnid Value stored as pnid.
     */
    private void fillCampaignIds(APLogInfo info, int campaignId, int cnid, int pnid) {
        // Argument order is campaign id, cnid, pnid, matching sendEventValues.
        info.setCampaignID(campaignId);
        info.setCnid(cnid);
        info.setPnid(pnid);
    }

    /**
     * Fill the duration info (only for session end).
     * @param info The group to fill.
     * @param duration The duration since the session start.
     */
    private void fillDuration(APLogInfo info, long duration) {
        info.setDuration(duration);
    }

    /**
     * Fill the subscription info.
     * @param info The group to fill.
     * @param isSubscribed True if the user is subscribed.
     */
    private void fillSubscription(APLogInfo info, boolean isSubscribed) {
        info.setSubscription(isSubscribed);
    }

    /**
     * Fill the device activity group.
     * @param info The group to fill.
     */
    private void fillDeviceActivity(APLogInfo info) {
        info.setDeviceActivity("");
    }

    /**
     * Fill the device info group.
     * @param info The group to fill.
     */
    private void fillDeviceInfo(APLogInfo info) {
        if (properties != null) {
            info.setDeviceBrand(properties.getPropertyValue("com.zentedor.ape.device-brand"));
            info.setDeviceModel(properties.getPropertyValue("com.zentedor.ape.device-model"));
            info.setDeviceType(properties.getPropertyValue("com.zentedor.ape.device-type"));
        }
    }

    /**
     * Fill the sim info group.
     * @param info The group to fill.
     */
    private void fillSimInfo(APLogInfo info) {
        if (properties != null) {
            info.setSimCountry(properties.getPropertyValue("com.zentedor.ape.sim-country"));
            info.setSimOperator(properties.getPropertyValue("com.zentedor.ape.sim-operator-code"));
            info.setSimOperatorName(properties.getPropertyValue("com.zentedor.ape.sim-operator-name"));
        }
    }

    /**
     * Fill location info.
     * @param info The group to fill.
     */
    private void fillLocation(APLogInfo info) {
        // Location fields are only written when settings and its geo info exist, and the radius is
        // always 0.
        APGeoInfo geo = settings != null ? settings.getGeoInfo() : null;
        if (geo != null) {
            info.setLatitude(geo.latitude);
            info.setLongitude(geo.longitude);
            info.setRadius(0);
            info.setCityName(geo.locality);
            info.setCountryCode(geo.countryCode);
            info.setCountryName(geo.countryName);
            info.setPostalCode(geo.postalCode);
        }
    }

    /**
     * Fill the os info group.
     *
     * @param info The group to fill.
     */
    private void fillOsInfo(APLogInfo info) {
        if (properties != null) {
            info.setOSName(properties.getPropertyValue("com.zentedor.ape.os-name"));
            info.setOSVersion(properties.getPropertyValue("com.zentedor.ape.os-version"));
            info.setOSLanguage(properties.getPropertyValue("com.zentedor.ape.os-language"));
            info.setOSCountry(properties.getPropertyValue("com.zentedor.ape.os-country"));
        }
    }

    /**
     * Fill the notification info.
     * @param info The group to fill.
     * @param campaignId Id of the shown campaign.
     */
    private void fillCampaignShown(APLogInfo info, int campaignId) {
        info.setCampaignID(campaignId);
    }

    private void fillCampaignDuration(APLogInfo info, int campaignId, int cnid, long duration) {
        info.setCampaignID(campaignId);
        info.setCnid(cnid);
        info.setDuration(duration);
    }

    int send(APLogBundle log) {
        // Without a context nothing is sent. The return value is 0 either way.
        if (context != null) {
            // Service intent.
            Intent intent = new Intent(context, APLogService.class);
            if (log != null) {
                // The log travels as the intent's extras.
                intent.putExtras(log.getBundle());
            }

            // Start service.
            context.startService(intent);
        }
        return 0;
    }

    // -----------------------
    // User Defined Logs
    // -----------------------

    void setCustomLogDescriptor(APCustomLogDescriptor descriptor) {
        customLogDescriptor = descriptor;
    }

    /**
     * Returns false only when sending throws. A disabled manager or an empty log still gives true.
     */
    boolean trySendCustomLog(APCustomLog log) {
        try {
            sendCustomLog(log);
            return true;
        }
        catch (APCustomLogException e) {
            return false;
        }
    }

    void sendCustomLog(APCustomLog log) throws APCustomLogException {
        // Disabled logging, missing properties or an empty log return silently. A missing
        // descriptor or a field that fails validation throws.
        if (enabled && properties != null) {
            // Ignore empty logs
            if (log == null || log.size() == 0) {
                return;
            }

            // Check if custom log was initialized
            if (customLogDescriptor == null) {
                throw new APCustomLogException("Custom Log not Initialized.");
            }

            // Validate log fields (throws on wrong field)
            customLogDescriptor.validateLog(log);

            // Pre-build log info
            String date = getTimestamp();
            String uuid = properties.getPropertyValue("com.zentedor.ape.unique-id");
            // The bundle is sized from the descriptor, and each field lands at the descriptor's
            // index for it.
            APCustomLogBundle bundle = new APCustomLogBundle(customLogDescriptor.getSize(), date, uuid);

            for (APCustomLogField field : log) {
                // Get the field index from the descriptor
                int index = customLogDescriptor.getIndex(field);
                // Fields the descriptor does not know (negative index) are dropped.
                if (index >= 0) {
                    // Valid field (included in the descriptor).
                    // Fill log with it
                    bundle.putField(index, field.getName(), log.getValue(field));
                }
            }

            // Send the log
            send(bundle);
        }
    }
}
