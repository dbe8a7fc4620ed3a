/*
 * Central entry point of a push-campaign SDK, built around one process-wide instance that
 * initialize creates. initialize derives a device id, builds the managers in initManagers and
 * seeds stored settings from the setup. The static nested classes forward app calls to that
 * instance's managers; before initialize they do nothing and return empty values such as null, an
 * empty string, -1 or an empty list. As activity lifecycle callbacks, the instance tracks the
 * foreground activity, drives sessions through lifetimeManager and asks for a registration token.
 * It also relays geofence, campaign and session signals to the program, notification and log
 * managers, and republishes geofence events to app-facing signals.
 */
package com.zentedor.ape;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.messaging.RemoteMessage;
import com.zentedor.ape.api.google.APGoogleApiClient;
import com.zentedor.ape.geofence.APGeofenceItem;
import com.zentedor.ape.geofence.APGeofenceManager;
import com.zentedor.ape.signals.APSignal;
import com.zentedor.ape.signals.APSlot;
import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.utils.DateUtils;
import com.zentedor.ape.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The constructor is private, so initialize is the only place an instance is made. The lifecycle
 * callbacks below run only after initManagers registers this object with the application.
 */
public final class AudiencePlus implements Application.ActivityLifecycleCallbacks {
    /**
     * Extra key under which deeplink arguments are passed to a started activity.
     */
    public static final String EXTRA_DEEPLINK_ARGS = "com.zentedor.ape.deeplink.args";

    /**
     * The deprecated alias holds the same string, so code using either name reads the same extra.
     */
    @Deprecated
    public static final String EXTRA_ACTIVITY_ARGS = "com.zentedor.ape.deeplink.args";

    /**
     * Named, lazily evaluated values that registerDefaultProperties fills and Properties.add
     * extends. The same object is handed to the log manager and to session-info uploads.
     */
    private APProperties properties;
    /**
     * The manager fields are package-private so other package classes can reach them through
     * getInstance. All are null until initManagers runs.
     */
    APCampaignManager campaignManager;
    APProgramManager programManager;
    APNotificationManager notificationManager;
    APResourceManager resourceManager;
    APSettingsManager settingsManager;
    APLogManager logManager;
    APLifetimeManager lifetimeManager;
    private APGoogleApiClient googleApiClient;
    /**
     * May be null after initManagers; every use checks for that, and a null value turns geofencing
     * off.
     */
    APGeofenceManager geofenceManager;
    /**
     * App-facing signals that re-emit geofence manager events wrapped in the Geofence argument
     * types. Until initManagers creates them they are null, and the connect calls skip them.
     */
    private APSignal<Geofence.TransitionArg> transitionSignal;
    private APSignal<Geofence.RemovedArg> removedSignal;
    private APSignal<Geofence.AddedArg> addedSignal;
    /**
     * Request code passed to the Play Services error dialog, so an activity can recognise the
     * dialog's result.
     */
    private static final int playServicesRequestCode = 9000;

    /**
     * Null until initialize runs. Every static entry point checks it before forwarding.
     */
    private static AudiencePlus instance;
    private AudiencePlusSetup setup = null;
    private APProgramProximityReceiver proximityReceiver = null;
    private APProgramAlarmReceiver alarmReceiver = null;
    /**
     * Base64 of ANDROID_ID joined with the package name. It is exposed as the unique-id property.
     */
    private String uniqueId;
    private Application application;
    private String appVersion;
    /**
     * Set on resume and cleared on pause or destroy, but only when the same activity is the one
     * stored. Null means no activity of this app is in front.
     */
    private Activity currentActivity = null;

    /**
     * Returns true when no activity is current. Otherwise it reads the boolean meta-data
     * "com.zentedor.ape.notifications.enabled" from the activity's manifest entry, defaulting to true.
     * The NullPointerException case covers an activity that declares no meta-data, where metaData
     * is null.
     */
    public boolean isCurrentActivityNotifiable(){
        if (null == currentActivity)
            return true;

        boolean notifiable;
        try {
            notifiable = currentActivity.getPackageManager()
                    .getActivityInfo(currentActivity.getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("com.zentedor.ape.notifications.enabled", true);
        }
        catch (PackageManager.NameNotFoundException | NullPointerException ignored){
            notifiable = true;
        }

        return notifiable;
    }

    /* package */ static AudiencePlus getInstance() {
        return instance;
    }

    /**
     * Only the first call has any effect. A later call returns at once and ignores its application
     * and cfg.
     */
    public static void initialize(Application application, AudiencePlusSetup cfg) {
        if (instance != null)
            return;

        instance = new AudiencePlus();
        instance.application = application;
        instance.setup = new AudiencePlusSetup(cfg);
        try {
            // Uses the version name from the app's own package info. If the package cannot be
            // found, the version is an empty string.
            PackageInfo pInfo = application
                    .getPackageManager().getPackageInfo(application.getPackageName(), 0);
            instance.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            instance.appVersion = "";
        }
        // Both receivers are registered on the application context for custom action strings.
        // Other parts of the SDK can then broadcast those actions to create proximity alerts and
        // alarms.
        instance.proximityReceiver = new APProgramProximityReceiver();
        instance.alarmReceiver = new APProgramAlarmReceiver();
        application.registerReceiver(instance.proximityReceiver, new IntentFilter("com.zentedor.ape.intent.action.create-proximityalert"));
        application.registerReceiver(instance.alarmReceiver, new IntentFilter("com.zentedor.ape.intent.action.create-alarm"));

        // Example: an ANDROID_ID of 1f2e and the package com.example give 1f2ecom.example, which
        // is then Base64-encoded on one line with no wrapping.
        String id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        String packName = application.getPackageName();
        instance.uniqueId = id + packName;

        instance.uniqueId = Base64.encodeToString(instance.uniqueId.getBytes(), Base64.NO_WRAP);
        // This must run after setup is assigned, because initManagers reads setup in hasLogUrl
        // and createGeofenceManager. It must also run before settings are read below, since it is
        // what assigns settingsManager and logManager.
        instance.initManagers(application);

        // The values from setup overwrite the stored log URL, log capacity and product id on each
        // initialize. The counter and activation date below are written only the first time.
        APSettingsManager settings = instance.getSettingsManager();
        if (instance.setup != null) {
            settings.setBiUrl(instance.setup.getLogUrl());
            settings.setLogDBCapacity(instance.setup.getLogStackCapacity());
            settings.setProductId(instance.setup.getProductId());
        }
        // A stored counter of -1 means it was never set, so it is seeded from the setup's open
        // count. Session starts increment it later.
        if (settings.getAppOpenCounter() == -1) {
            settings.setAppOpenCounter(instance.setup.getAppOpenCount());
        }
        // The activation date is fixed once: the setup's first-open date if one is given,
        // otherwise the current time.
        if (settings.getActivationDate() == null) {
            Date date = instance.setup.getFirstOpenAppDate();
            if (date == null){
                date = new Date();
            }

            settings.setActivationDate(date);
        }

        // This reads cfg directly, not the setup built from it.
        if (cfg.getCustomLogDescriptor() != null)
            instance.getLogManager().setCustomLogDescriptor(cfg.getCustomLogDescriptor());
    }

    /**
     * Returns false before initialize.
     */
    public static boolean isPushNotificationEnabled() {
        return (instance != null && instance.settingsManager != null) &&
                instance.settingsManager.getNotificationSubscription();
    }

    /**
     * Acts only on a real change. Calling with the current value neither writes the setting nor
     * queues the delayed log.
     */
    public static void enablePushNotification(boolean enable) {
        if ((instance != null && instance.settingsManager != null) &&
                instance.settingsManager.getNotificationSubscription() != enable)
        {
            instance.settingsManager.setNotificationSubscription(enable);
            if (instance.logManager != null)
                instance.logManager.prepareDelayedLog(enable);
        }
    }

    /* package */ APProperties getProperties() { return properties; }

    public static String getSdkVersion() {
        return "2.4.1-rc9";
    }

    /**
     * An empty string also means no token has been stored yet; onActivityCreated relies on that to
     * decide to request one.
     */
    public static String getRegistrationID() {
        if (instance != null && instance.settingsManager != null)
            return instance.settingsManager.getRegistrationId();

        return "";
    }

    public static String getApplicationVersion() {
        if (instance != null)
            return instance.appVersion;

        return "";
    }

    private AudiencePlus() { }

    /* package */ APLogManager getLogManager() {
        return logManager;
    }
    /* package */ APNotificationManager getNotificationManager() { return notificationManager; }
    /* package */ APSettingsManager getSettingsManager() { return settingsManager; }

    /* package */ void sendEvent(String token, AudiencePlusEventArgs eventArgs) {
        SMManager smManager = SMManager.getInstance();
        smManager.onEvent(token, eventArgs);
    }

    /* package */ String getUniqueId() { return uniqueId; }
    /* package */ Application getApplication() { return application; }
    /* package */ Activity getCurrentActivity() { return currentActivity; }

    /* package */ AudiencePlusSetup getSetup() { return setup; }
    /**
     * Assumes setup is set, which is why initManagers must run after initialize assigns it.
     */
    private boolean hasLogUrl() { return setup.getLogUrl() != null; }

    /**
     * The order matters here. properties and settingsManager must exist before the log manager
     * that receives them. The three signals must exist before the slots that emit on them are
     * connected. Callbacks are registered before the startup cleanup and restorePrograms.
     */
    private void initManagers(final Application application) {
        properties = new APProperties();
        googleApiClient = new APGoogleApiClient(application);
        campaignManager = APCampaignManager.getInstance(application);
        programManager = APProgramManager.getInstance(this);
        notificationManager = APNotificationManager.getInstance(this);
        resourceManager = APResourceManager.getInstance(application);
        settingsManager = APSettingsManager.getInstance(application);
        logManager = APLogManager.getInstance(application, hasLogUrl(), properties, settingsManager);
        lifetimeManager = APLifetimeManager.getInstance();
        geofenceManager = createGeofenceManager(application, googleApiClient);
        transitionSignal = new APSignal<>();
        removedSignal = new APSignal<>();
        addedSignal = new APSignal<>();
        registerDefaultProperties(this.properties, application, settingsManager);
        application.registerActivityLifecycleCallbacks(this);

        // With no geofence manager, no geofence slots are connected and the three Geofence signals
        // never fire.
        if (geofenceManager != null) {
            geofenceManager
                    .geofenceTransitionSignal
                    .connect(new APSlot<APGeofenceManager.TransitionArg>() {
                        @Override
                        protected void onNotified(Object sender, APGeofenceManager.TransitionArg arg) {
                            // Each geofence in the transition gets its duration computed once,
                            // then one program notification and one log per linked campaign.
                            // Example: two geofences, each linked to three campaigns, give six
                            // notifications, six logs and then one app-facing emit.
                            for (APGeofenceItem item : arg.gfItems) {
                                long duration = APGeofenceItem.getDuration(item, arg.transition);
                                for (int cid : geofenceManager.getCampaignIds(item.id)) {
                                    programManager.notifyGeofenceTransition(cid, item, arg.transition, duration);
                                    logManager.sendGeofenceTransitionLog(cid, item, arg.transition, duration);
                                }
                            }

                            // This emits once per transition, after every campaign has been
                            // handled. The sender passed is the slot itself, not the geofence
                            // manager.
                            transitionSignal.emit(this, new Geofence.TransitionArg(arg));
                        }
                    });

            geofenceManager
                    .allGeofencesRemovedSignal
                    .connect(new APSlot<APGeofenceManager.AllGeofencesRemovedArg>() {
                        @Override
                        protected void onNotified(Object sender, APGeofenceManager.AllGeofencesRemovedArg arg) {
                            removedSignal.emit(this, new Geofence.RemovedArg(arg));
                        }
                    });

            geofenceManager
                    .geofencesAddedSignal
                    .connect(new APSlot<APGeofenceManager.GeofencesAddedArg>() {
                        @Override
                        protected void onNotified(Object sender, APGeofenceManager.GeofencesAddedArg arg) {
                            addedSignal.emit(this, new Geofence.AddedArg(arg));
                        }
                    });
        }

        // Only two payload shapes are acted on. A repeating campaign with a String payload starts
        // a program; a one-shot campaign with a JSONObject payload becomes a notification. Any
        // other combination is dropped without notice.
        campaignManager.receivedSignal
                .connect(new APSlot<APCampaignManager.ReceivedSignalArg>() {
                    @Override
                    public void onNotified(Object sender, APCampaignManager.ReceivedSignalArg arg) {
                        if (arg.repeating && arg.payload instanceof String) {
                            programManager.startProgram(arg.campaignId, (String)arg.payload, arg.campaign);
                        } else if (!arg.repeating && arg.payload instanceof JSONObject) {
                            notificationManager.onNotificationReceived(arg.campaignId, (JSONObject)arg.payload);
                        }
                    }
                });

        // Destroying a campaign also removes its program and its geofence tracking, so neither
        // outlives the campaign.
        campaignManager.destroyedSignal
                .connect(new APSlot<APCampaignManager.DestroyedSignalArg>() {
                    @Override
                    public void onNotified(Object sender, APCampaignManager.DestroyedSignalArg arg) {
                        programManager.removeProgram(arg.campaignId);
                        if (geofenceManager != null)
                            geofenceManager.stopTracking(arg.campaignId);
                    }
                });

        lifetimeManager.sessionSignal
                .connect(new APSlot<APLifetimeManager.SessionSignalArg>() {
                    @Override
                    public void onNotified(Object sender, APLifetimeManager.SessionSignalArg arg) {
                        programManager.notifyVisibilityChanged(arg.inForeground);
                        // When inForeground is true, this branch refreshes geo info, increments
                        // the open counter, may send session info, and flushes logs. Otherwise
                        // only a session-end log with the foreground duration is sent.
                        if (arg.inForeground) {
                            // The location lookup runs asynchronously and stores its result in
                            // settingsManager. The latitude, city and other properties read that
                            // stored value each time, so they pick up the update once it arrives.
                            APGeoLocationTask geoLocationTask = new APGeoLocationTask(application, new APGeoListener() {
                                @Override
                                public void OnCompleted(APGeoInfo geoInfo) {
                                    settingsManager.setGeoInfo(geoInfo);
                                }
                            }, googleApiClient);

                            geoLocationTask.execute();

                            // increment openAppCounter
                            int openCounter = settingsManager.getAppOpenCounter() + 1;
                            settingsManager.setAppOpenCounter(openCounter);

                            // Session info goes out on a background thread, and only when a
                            // registration id exists. If setup were null, serverUrl would be
                            // passed as null.
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    String serverUrl = setup != null ? setup.getServerUrl() : null;
                                    final String regId = getRegistrationID();
                                    if (regId != null && regId.length() != 0) {
                                        APBackEndUtil.sendSessionInfo(serverUrl, properties);
                                    }

                                    return null;
                                }
                            };

                            task.execute();
                            // The flush runs right after the background task is scheduled. It does
                            // not wait for the session info to be sent.
                            logManager.flush();
                        } else {
                            logManager.sendSessionEnd(arg.foregroundMillis, settingsManager.getNotificationSubscription());
                        }
                    }
                });

        // Startup cleanup. A campaign whose stop date has passed is removed. So is any campaign,
        // including one whose record is null, that has neither a program nor a notification. Ids
        // are collected first and removed afterwards, so campaignManager is not changed while it
        // is being iterated.
        List<Integer> campaignsToDelete = new ArrayList<>();
        Date now = new Date();
        for (Integer campaignId : campaignManager) {
            APCampaign campaign = campaignManager.getCampaign(campaignId);
            // Example: a campaign that stopped yesterday is removed even if it still has a
            // program, while one with no stop date and a live program is kept.
            if (   campaign != null
                    && campaign.stop != null
                    && campaign.stop.before(now)
                    ) {
                campaignsToDelete.add(campaignId);
            } else {
                if (!programManager.containsProgram(campaignId) &&
                        !notificationManager.containsCampaign(campaignId)) {
                    campaignsToDelete.add(campaignId);
                }
            }
        }

        for (Integer campaignId : campaignsToDelete) {
            campaignManager.removeCampaign(campaignId);
        }

        // The same list is reused to hold tracked geofence campaigns that no longer have a
        // campaign record; the whole list is stopped in one call.
        campaignsToDelete.clear();
        if (geofenceManager != null) {
            for (int item : geofenceManager.getCampaigns()) {
                if (campaignManager.getCampaign(item) == null)
                    campaignsToDelete.add(item);
            }

            geofenceManager.stopTracking(campaignsToDelete);
        }

        // Expired resources are judged against the same now used for campaign stop dates.
        resourceManager.removeExpired(now);
        // Runs last, after stale campaigns and their tracking have been removed.
        programManager.restorePrograms();
    }

    /**
     * Reads setup's geofence server, so it needs setup assigned. Callers treat a null result as
     * geofencing being off.
     */
    private APGeofenceManager createGeofenceManager(Application application, APGoogleApiClient apiClient) {
        return APGeofenceManager._createInstance(application, setup.getGeofenceServer(), apiClient);
    }

    /**
     * Each property is an anonymous APProperty whose getValue runs when it is read, not when it is
     * registered. Values therefore reflect the current settings, location and locale. The same
     * properties object passed in is returned.
     */
    private APProperties registerDefaultProperties(APProperties properties, final Application application, final APSettingsManager settingsManager) {

        // Goes through the static getter, so it yields an empty string when no registration id is
        // available.
        properties.setProperty("com.zentedor.ape.reg-id", new APProperty() {
            @Override
            public String getValue() {
                return getRegistrationID();
            }
        });

        properties.setProperty("com.zentedor.ape.unique-id", new APProperty() {
            @Override
            public String getValue() {
                return getUniqueId();
            }
        });

        properties.setProperty("com.zentedor.ape.product-id", new APProperty() {
            @Override
            public String getValue() {
                // Reads the product id from setup each time the property is read.
                return getSetup().getProductId();
            }
        });

        properties.setProperty("com.zentedor.ape.first-open-date", new APProperty() {
            @Override
            public String getValue() {
                // The activation date set in initialize, formatted in UTC.
                return DateUtils.format(settingsManager.getActivationDate(), DateUtils.Zone.UTC);
            }
        });

        properties.setProperty("com.zentedor.ape.open-app-counter", new APProperty() {
            @Override
            public String getValue() {
                return Integer.toString(settingsManager.getAppOpenCounter());
            }
        });

        properties.setProperty("com.zentedor.ape.app-version", new APProperty() {
            @Override
            public String getValue() {
                return appVersion;
            }
        });

        properties.setProperty("com.zentedor.ape.sdk-version", new APProperty() {
            @Override
            public String getValue() {
                return getSdkVersion();
            }
        });

        // The four location fields each read the latest geo info that the session-start location
        // task stored.
        properties.setProperty("com.zentedor.ape.latitude", new APProperty() {
            @Override
            public String getValue() {
                APGeoInfo geoInfo = settingsManager.getGeoInfo();
                return String.valueOf(geoInfo.latitude);
            }
        });

        properties.setProperty("com.zentedor.ape.longitude", new APProperty() {
            @Override
            public String getValue() {
                APGeoInfo geoInfo = settingsManager.getGeoInfo();
                return String.valueOf(geoInfo.longitude);
            }
        });

        properties.setProperty("com.zentedor.ape.country-name", new APProperty() {
            @Override
            public String getValue() {
                APGeoInfo geoInfo = settingsManager.getGeoInfo();
                return geoInfo.countryName;
            }
        });

        properties.setProperty("com.zentedor.ape.city-name", new APProperty() {
            @Override
            public String getValue() {
                APGeoInfo geoInfo = settingsManager.getGeoInfo();
                return geoInfo.locality;
            }
        });

        // String.valueOf turns a null postal code into the text "null". The country and city
        // properties pass null through unchanged.
        properties.setProperty("com.zentedor.ape.postal-code", new APProperty() {
            @Override
            public String getValue() {
                APGeoInfo geoInfo = settingsManager.getGeoInfo();
                return String.valueOf(geoInfo.postalCode);
            }
        });

        properties.setProperty("com.zentedor.ape.os-name", new APProperty() {
            @Override
            public String getValue() {
                return "Android";
            }
        });

        properties.setProperty("com.zentedor.ape.os-version", new APProperty() {
            @Override
            public String getValue() {
                return Build.VERSION.RELEASE;
            }
        });

        // Get locale set by the user
        properties.setProperty("com.zentedor.ape.os-locale", new APProperty() {
            @Override
            public String getValue() {
                // Locale.toString gives a form such as en_US, and the next two properties give its
                // parts, en and US.
                return application.getResources().getConfiguration().locale.toString();
            }
        });

        properties.setProperty("com.zentedor.ape.os-language", new APProperty() {
            @Override
            public String getValue() {
                return application.getResources().getConfiguration().locale.getLanguage();
            }
        });

        properties.setProperty("com.zentedor.ape.os-country", new APProperty() {
            @Override
            public String getValue() {
                return application.getResources().getConfiguration().locale.getCountry();
            }
        });

        // The three SIM properties return an empty string when no telephony service is available.
        properties.setProperty("com.zentedor.ape.sim-country", new APProperty() {
            @Override
            public String getValue() {
                TelephonyManager telephonyManager = (TelephonyManager) application
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return (telephonyManager != null) ? telephonyManager.getSimCountryIso() : "";
            }
        });

        properties.setProperty("com.zentedor.ape.sim-operator-code", new APProperty() {
            @Override
            public String getValue() {
                TelephonyManager telephonyManager = (TelephonyManager) application
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return (telephonyManager != null) ? telephonyManager.getSimOperator() : "";
            }
        });

        properties.setProperty("com.zentedor.ape.sim-operator-name", new APProperty() {
            @Override
            public String getValue() {
                TelephonyManager telephonyManager = (TelephonyManager) application
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Collapses runs of whitespace, including line breaks, into single spaces. For
                // example, "Carrier\n  One" becomes "Carrier One".
                return (telephonyManager != null) ? telephonyManager.getSimOperatorName().replaceAll("\\s+", " ") : "";
            }
        });

        properties.setProperty("com.zentedor.ape.device-brand", new APProperty() {
            @Override
            public String getValue() {
                return Build.MANUFACTURER;
            }
        });

        properties.setProperty("com.zentedor.ape.device-model", new APProperty() {
            @Override
            public String getValue() {
                return Build.MODEL;
            }
        });

        properties.setProperty("com.zentedor.ape.device-type", new APProperty() {
            @Override
            public String getValue() {
                TelephonyManager telephonyManager = (TelephonyManager) application
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // PHONE_TYPE_NONE or a missing telephony service reports "Tablet".
                return (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? "Mobile" : "Tablet";
            }
        });

        return properties;
    }

    /**
     * Returns true only when Play Services is available. A user-resolvable problem shows the error
     * dialog; any other problem finishes the activity. It is called on every create and every
     * resume, so the dialog can appear again each time.
     */
    private boolean checkPlayServices(final Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, playServicesRequestCode).show();
            } else {
                activity.finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Returns null when the service is not declared in the app's manifest. That lets callers check
     * whether a registration service is present and enabled.
     */
    private ComponentInfo getServiceInfo(@NonNull Context context, @NonNull Class<?> cls) {
        try {
            ComponentName component = new ComponentName(context, cls);
            return context.getPackageManager().getServiceInfo(component, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns early when there is no setup.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (setup == null) {
            return;
        }

        // checkPlayServices runs first in this condition, so its dialog or finish happens for
        // every created activity, even when a registration id already exists.
        if (checkPlayServices(activity) && settingsManager != null && "".equals(settingsManager.getRegistrationId())) {
            // no registration id stored yet: ask the enabled registration service for one
            ComponentInfo regService = getServiceInfo(activity, APRegistrationIntentService.class);
            // The registration intent service is preferred when it is declared and enabled. The
            // Firebase token refresh is used only as the fallback.
            if (regService != null && regService.isEnabled())
                activity.startService(new Intent(activity, APRegistrationIntentService.class));
            else{
                ComponentInfo firebaseService = getServiceInfo(activity, APFirebaseInstanceIdService.class);
                if (firebaseService != null && firebaseService.isEnabled()) {
                    APFirebaseInstanceIdService.refreshToken();
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * currentActivity is stored before showing pending notifications, because
     * isCurrentActivityNotifiable reads it to check the activity's meta-data opt-out.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (lifetimeManager != null) {
            currentActivity = activity;
            lifetimeManager.onResume();
            checkPlayServices(activity);
            if (notificationManager != null && isCurrentActivityNotifiable())
                notificationManager.showPendingNotification();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The equals check clears currentActivity only if the paused activity is the stored one.
        // An activity that has already replaced it is kept.
        if (lifetimeManager != null && notificationManager != null) {
            lifetimeManager.onPause();
            notificationManager.onActivityChanged(activity);
            if (   currentActivity != null
                && currentActivity.equals(activity)
                ){
                currentActivity = null;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Clears the stored activity when it is destroyed without an earlier pause having cleared it.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (   currentActivity != null
            && currentActivity.equals(activity)
        ){
            currentActivity = null;
        }
    }

    /**
     * Lets the app publish its own keys next to the default ones. Before initialize the call does
     * nothing, so properties added that early are lost.
     */
    public static final class Properties {
        public static abstract class Property implements APProperty {
            @Override
            public abstract String getValue();
        }

        public static void add(String key, Property val) {
            if (instance != null && instance.properties != null)
                instance.properties.setProperty(key, val);
        }
    }

    /**
     * Does nothing before initialize; the event goes to SMManager.
     */
    public static final class CustomEvent {
        public static void send(String token, AudiencePlusEventArgs eventArgs) {
            if (instance != null)
                instance.sendEvent(token, eventArgs);
        }

        private CustomEvent() {
        }
    }

    /**
     * send passes on APCustomLogException from the log manager. trySend returns a boolean from
     * trySendCustomLog instead, and false before initialize.
     */
    public static final class CustomLog {
        public static void send(APCustomLog log) throws APCustomLogException {
            if (instance != null && instance.logManager != null)
                instance.logManager.sendCustomLog(log);
        }

        public static boolean trySend(APCustomLog log) {
            return instance != null && instance.logManager != null && instance.logManager.trySendCustomLog(log);
        }

        private CustomLog() {
        }
    }

    public static final class Messaging {
        private Messaging() {
        }

        /**
         * The SDK payload sits under the com.zentedor.ape data key. A message without that key
         * returns false, so the app can handle the message itself.
         */
        public static boolean onMessageReceived(RemoteMessage message) {
            return message.getData() != null &&
                    handlePushPayload(message.getData().get("com.zentedor.ape"));
        }

        /**
         * A null bundle, or one without the key, returns false.
         */
        public static boolean onMessageReceived(Bundle bundle){
            return handlePushPayload(bundle!= null ? bundle.getString("com.zentedor.ape") : null);
        }

        /**
         * Any non-null payload returns true, even before initialize, so the caller treats the
         * message as handled. A null payload means the message carries no "com.zentedor.ape" entry.
         */
        private static boolean handlePushPayload(final String pushPayload){
            if (pushPayload == null)
                return false;

            final AudiencePlus plus = AudiencePlus.getInstance();
            if (plus != null) {
                if (plus.campaignManager != null)
                    plus.campaignManager.processCommand(pushPayload);
            }

            return true;
        }

        /**
         * The new id is stored first. A session start is logged only when the id is not null or
         * blank, and it carries the current subscription flag.
         */
        public static void onTokenRefresh(String registrationId){
            final AudiencePlus plus = AudiencePlus.getInstance();
            if (plus != null && plus.settingsManager != null){
                plus.settingsManager.setRegistrationId(registrationId);

                if (plus.logManager != null && !StringUtils.isNullOrBlank(registrationId))
                    plus.logManager.sendSessionStart(plus.settingsManager.getNotificationSubscription());
            }

        }

    }

    /**
     * Show modes are 1 and 2 and sort modes are 3 and 4. The deprecated names are aliases of the
     * sort modes. Getters return -1 or null before initialize.
     */
    public static final class MessageCenter {
        public static final int SHOW_MODE_ALL = 1;
        public static final int SHOW_MODE_UNREAD = 2;
        public static final int SORT_MODE_DESCENDENT = 3;
        @Deprecated public static final int SHOW_MODE_DATE_DESC = SORT_MODE_DESCENDENT;
        public static final int SORT_MODE_ASCENDANT = 4;
        @Deprecated public static final int SHOW_MODE_DATE_ASC = SORT_MODE_ASCENDANT;
        private MessageCenter() {
        }

        public static String getFilter() {
            if (instance!= null && instance.notificationManager != null)
                return instance.notificationManager.getFilter();

            return null;
        }

        public static void setFilter(String filter) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.setFilter(filter);
        }

        public static int getShowMode() {
            if (instance != null && instance.notificationManager != null)
                return instance.notificationManager.getFilterMode();

            return -1;
        }

        public static void setShowMode(int showMode) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.setFilterMode(showMode);
        }

        /**
         * A read-only view built by getItem. Its unread flag is the database's pending state at
         * the moment getItem is called.
         */
        public static final class Item {
            private int cid;
            private Date date;
            private String title;
            private String text;
            private boolean unread;

            /* package */ Item(int cid, Date date, String title, String text, boolean unread) {
                this.cid = cid;
                this.date = date;
                this.title = title;
                this.text = text;
                this.unread = unread;
            }

            public int getCid() {
                return cid;
            }

            public Date getDate() {
                return date;
            }

            public String getTitle() {
                return title;
            }

            public String getText() {
                return text;
            }

            public boolean isUnread() {
                return unread;
            }
        }

        @Deprecated
        public static void orderBy(int mode) {
            setSortMode(mode);
        }

        public static void setSortMode(int mode) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.setSortMode(mode);
        }

        public static int getSortMode() {
            if (instance != null && instance.notificationManager != null)
                return instance.notificationManager.getSortMode();

            return -1;
        }

        /**
         * Returns null before initialize, when the position has no notification, or when the
         * manager has no database.
         */
        public static Item getItem(int position) {
            if (instance != null && instance.notificationManager != null) {
                APNotificationManager manager = instance.notificationManager;
                APNotification notification = manager.getNotification(position);
                if (notification != null) {
                    APNotificationDB db = manager.getDb();
                    if (db != null) {
                        boolean unread = db.isPending(notification);
                        return new Item(notification.campaignId, notification.createdDate,
                                notification.title, notification.text, unread);
                    }
                }
            }

            return null;
        }

        /**
         * Position indexes follow the manager's current filter and sort settings, as getItem does.
         */
        public static void removeItem(int position) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.deleteNotification(position);
        }

        public static void showItem(int position) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.showNotification(position);
        }

        public static int getSize() {
            if (instance != null && instance.notificationManager != null)
                return instance.notificationManager.getNotificationCount();

            return -1;
        }

        public static int getUnreadSize() {
            if (instance != null && instance.notificationManager != null)
                return instance.notificationManager.getUnreadCount();

            return -1;
        }

        /**
         * Public subclass point, so apps extend the SDK adapter through this class.
         */
        public static abstract class Adapter extends APNotificationsAdapter {
            public Adapter(Context ctx) {
                super(ctx);
            }
        }

        /**
         * Observers are added to the notification manager's listener list and called when its
         * database changes.
         */
        public interface Observer extends APNotificationDB.DBChangedListener {
            void onDBChanged();
        }

        /**
         * Extends Observer, so the deprecated addDBChangeListener can simply forward to
         * addObserver.
         */
        @Deprecated
        public interface DBChangeListener extends Observer {
            void onDBChanged();
        }

        @Deprecated
        public static void addDBChangeListener(DBChangeListener listener) {
            addObserver(listener);
        }

        public static void addObserver(Observer observer) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.addListener(observer);
        }

        public static void removeObserver(Observer observer) {
            if (instance != null && instance.notificationManager != null)
                instance.notificationManager.removeListener(observer);
        }
    }

    /**
     * All methods are empty. Lifecycle tracking now comes from the callbacks that initManagers
     * registers.
     */
    @Deprecated
    public static final class Lifecycle {
        private Lifecycle() {
        }

        @Deprecated
        public static void create(Activity activity) {
        }

        @Deprecated
        public static void stop(Activity activity) {
        }

        @Deprecated
        public static void start(Activity activity) {
        }

        @Deprecated
        public static void destroy(Activity activity) {
        }

        @Deprecated
        public static void pause(Activity activity) {
        }

        @Deprecated
        public static void resume(Activity activity) {
        }
    }

    /**
     * Thin forwarders to the resource manager. Listeners are connected and disconnected
     * explicitly, and before initialize these calls do nothing.
     */
    public static final class Resources {
        public interface Listener extends APResourceManager.FetchListener {}

        public static void connectListener(@NonNull Listener listener) {
            if (instance != null && instance.resourceManager != null)
                instance.resourceManager.connectListener(listener);
        }

        public static void disconnectListener(@NonNull Listener listener) {
            if (instance != null && instance.resourceManager != null)
                instance.resourceManager.disconnectListener(listener);
        }

        /**
         * Returns null before initialize; otherwise it returns whatever fetchImage returns.
         */
        public static Bitmap getImage(@NonNull APNotification.ImageInfo imageInfo) {
            if (instance != null && instance.resourceManager != null)
                return instance.resourceManager.fetchImage(imageInfo);

            return null;
        }

        public static void clearImages() {
            if (instance != null && instance.resourceManager != null)
                instance.resourceManager.clear();
        }
    }

    /**
     * App-facing geofence API. Slots connect to the instance's relay signals, and tracking calls
     * forward to the geofence manager.
     */
    public static final class Geofence {
        public static abstract class TransitionSlot extends APSlot<TransitionArg> {
        }

        /**
         * Copies the geofence items and transition type from the manager's argument into the
         * public type.
         */
        public static class TransitionArg extends APGeofenceManager.TransitionArg {
            TransitionArg(APGeofenceManager.TransitionArg arg) {
                super(arg.gfItems, arg.transition);
            }
        }

        public static final class TransitionSignal {
            private TransitionSignal() {
            }

            public static void connect(TransitionSlot slot) {
                if (instance != null && instance.transitionSignal != null)
                    instance.transitionSignal.connect(slot);
            }

            public static void disconnect(TransitionSlot slot) {
                if (instance != null && instance.transitionSignal != null)
                    instance.transitionSignal.disconnect(slot);
            }
        }

        /**
         * Feeds a Play Services geofencing event to the manager. The resulting transitions come
         * back through the slot connected in initManagers.
         */
        public static void onGeofencingEventReceived(GeofencingEvent event) {
            if (instance != null && instance.geofenceManager != null)
                instance.geofenceManager.onTransition(event);
        }

        public static abstract class RemovedSlot extends APSlot<RemovedArg> {
        }

        /**
         * The manager's argument is accepted but none of its fields are copied.
         */
        public static class RemovedArg extends APGeofenceManager.AllGeofencesRemovedArg {
            RemovedArg(APGeofenceManager.AllGeofencesRemovedArg arg) {
            }
        }

        public static final class RemovedSignal {
            private RemovedSignal() {
            }

            public static void connect(RemovedSlot slot) {
                if (instance != null && instance.removedSignal != null)
                    instance.removedSignal.connect(slot);
            }

            public static void disconnect(RemovedSlot slot) {
                if (instance != null && instance.removedSignal != null)
                    instance.removedSignal.disconnect(slot);
            }
        }

        public static abstract class AddedSlot extends APSlot<AddedArg> {
        }

        /**
         * Copies the added geofence subset from the manager's argument.
         */
        public static class AddedArg extends APGeofenceManager.GeofencesAddedArg {
            AddedArg(APGeofenceManager.GeofencesAddedArg arg) {
                super(arg.geofenceSubset);
            }
        }

        public static final class AddedSignal {
            private AddedSignal() {
            }

            public static void connect(AddedSlot slot) {
                if (instance != null && instance.addedSignal != null)
                    instance.addedSignal.connect(slot);
            }

            public static void disconnect(AddedSlot slot) {
                if (instance != null && instance.addedSignal != null)
                    instance.addedSignal.disconnect(slot);
            }
        }

        /**
         * These tracking calls do nothing before initialize or when geofencing is off.
         */
        public static void startTracking(int cid) {
            if (instance != null && instance.geofenceManager != null)
                instance.geofenceManager.startTracking(cid);
        }

        public static void stopTracking(int cid) {
            if (instance != null && instance.geofenceManager != null)
                instance.geofenceManager.stopTracking(cid);
        }

        public static void refreshTracking() {
            if (instance != null && instance.geofenceManager != null)
                instance.geofenceManager.refreshTracking();
        }

        /**
         * Returns an immutable empty list before initialize or when geofencing is off.
         */
        public static List<Integer> getTrackedCampaigns() {
            if (instance != null && instance.geofenceManager != null)
                return instance.geofenceManager.getCampaigns();

            return Collections.emptyList();
        }
    }
}
