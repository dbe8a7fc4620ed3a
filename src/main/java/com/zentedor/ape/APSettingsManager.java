package com.zentedor.ape;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zentedor.ape.utils.DateUtils;

import java.util.Date;

/**
 * Manages all settings passed by application settings that are valid
 * for the current application version. The registration ID is not valid
 * if the application version has changed.
 * <p/>
 * <br>Stored settings:</br>
 * <p> - registration ID </p>
 * <p> - application version </p>
 * <p> - assigned product ID </p>
 * <p> - location information (latitude, longitude, ...)</p>
 * <p> - information about last app opens (activation date and counter) </p>
 */
class APSettingsManager {
    /**
     * All keys live in one preferences file. Each key text is the persisted name, so changing it
     * loses the values already stored.
     */
    private static final String BI_URL_KEY = "bi-url";
    private static final String PRODUCT_ID_KEY = "product-id";

    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final String APP_VERSION_KEY = "appVersion";

    private static final String NOTIFICATION_SUBSCRIPTION_KEY = "notification_subscribtion";

    private static final String OPEN_COUNTER_KEY = "app_open_counter";
    private static final String ACTIVATION_DATE_KEY = "activation_date";

    private static final String SESSION_DURATION_KEY = "session-duration";

    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";
    private static final String LOCALITY_KEY = "locality";
    private static final String COUNTRY_NAME_KEY = "country-name";
    private static final String COUNTRY_CODE_KEY = "country-code";
    private static final String POSTAL_CODE_KEY = "postal-code";

    private static final String LOG_DB_CAPACITY_KEY = "logdb-capacity";

    private Context context;
    /**
     * Serializes reads and writes of the registration id and app version pair.
     */
    private Object lock = new Object();

    private static APSettingsManager instance = null;

    private APSettingsManager(Context context) {
        this.context = context;
    }

    /**
     * Creates instance on first call or returns already created instance.
     *
     * @param context Context used to access the preferences.
     * @return instance of APSettingsManager
     */
    static APSettingsManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new APSettingsManager(context);
        }
        return instance;
    }

    /**
     * Read and write and access device properties and application settings.
     */

    String getBiUrl() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString(BI_URL_KEY, null);
    }

    void setBiUrl(String biUrl) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BI_URL_KEY, biUrl);
        editor.apply();
    }

    String getProductId() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString(PRODUCT_ID_KEY, null);
    }

    void setProductId(String productId) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PRODUCT_ID_KEY, productId);
        editor.apply();
    }

    public int getLogDBCapacity(int def) {
        SharedPreferences prefs = getPreferences();
        return prefs.getInt(LOG_DB_CAPACITY_KEY, def);
    }

    public void setLogDBCapacity(int capacity) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LOG_DB_CAPACITY_KEY, capacity);
        editor.apply();
    }

    /**
     * Return notificationSubscription set by user. Default value is true.
     *
     * @return true if notification are activated for application by user interaction
     */
    Boolean getNotificationSubscription() {
        // A value stored under this key with another type throws ClassCastException. That, or any
        // other failure, reads as the default true.
        try {
            SharedPreferences prefs = getPreferences();
            return prefs.getBoolean(NOTIFICATION_SUBSCRIPTION_KEY, true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Set value that reflects user interaction with application settings.
     *
     * @param active True if notifications are activated.
     */
    void setNotificationSubscription(boolean active) {
        try {
            this.getPreferences().edit().putBoolean(NOTIFICATION_SUBSCRIPTION_KEY, active).apply();
        } catch (Exception e) {

        }
    }

    /**
     * Gets the stored registration ID, if there is one and it was stored
     * for the current application version.
     *
     * @return registration ID, or empty string if there is not one
     */
    String getRegistrationId() {
        synchronized (this.lock) {
            SharedPreferences prefs = getPreferences();
            String registrationId;
            try {
                // A non-string value under this key counts as no registration id.
                registrationId = prefs.getString(REGISTRATION_ID_KEY, "");
            } catch (ClassCastException e) {
                return "";
            }

            // Blank or whitespace-only ids are reported as "".
            if ("".equals(registrationId.trim())) {
                return "";
            }

            int registeredVersion;
            try {
                // A missing version reads as Integer.MIN_VALUE and a mistyped one as -1. Either
                // counts as a mismatch unless versionCode equals that value.
                registeredVersion = prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
            } catch (ClassCastException e) {
                registeredVersion = -1;
            }
            int currentVersion = getAppVersionCode();
            // After an app update changes versionCode, the stored id is reported as "" until
            // setRegistrationId runs again.
            if (registeredVersion != currentVersion) {
                return "";
            }
            return registrationId;
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param registrationId registration ID
     */
    void setRegistrationId(final String registrationId) {
        synchronized (this.lock) {
            final SharedPreferences prefs = getPreferences();
            final int appVersionCode = this.getAppVersionCode();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(REGISTRATION_ID_KEY, registrationId);
            // The current versionCode is stored with the id so getRegistrationId can reject ids
            // from older app versions.
            editor.putInt(APP_VERSION_KEY, appVersionCode);
            // apply updates the in-memory values at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    /**
     * Read app life cycle settings
     */

    int getAppOpenCounter() {
        // -1 means the counter has never been stored.
        return getPreferences().getInt(OPEN_COUNTER_KEY, -1);
    }

    void setAppOpenCounter(int counter) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(OPEN_COUNTER_KEY, counter);
        editor.apply();
    }

    Date getActivationDate() {
        SharedPreferences prefs = getPreferences();
        String dateString = prefs.getString(ACTIVATION_DATE_KEY, null);
        return DateUtils.parse(dateString);
    }

    void setActivationDate(Date date) {
        // A null date is ignored and keeps the previously stored date.
        if (date != null) {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as a UTC-formatted string and read back through DateUtils.parse.
            editor.putString(ACTIVATION_DATE_KEY, DateUtils.format(date, DateUtils.Zone.UTC));
            editor.apply();
        }
    }

    void setGeoInfo(APGeoInfo geoInfo) {
        if (geoInfo != null) {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Coordinates are narrowed from double to float, keeping about seven significant
            // digits.
            editor.putFloat(LONGITUDE_KEY, (float) geoInfo.longitude);
            editor.putFloat(LATITUDE_KEY, (float) geoInfo.latitude);
            editor.putString(LOCALITY_KEY, geoInfo.locality);
            editor.putString(COUNTRY_NAME_KEY, geoInfo.countryName);
            editor.putString(COUNTRY_CODE_KEY, geoInfo.countryCode);
            editor.putString(POSTAL_CODE_KEY, geoInfo.postalCode);

            editor.apply();
        }
    }

    APGeoInfo getGeoInfo() {
        SharedPreferences prefs = getPreferences();
        // Unset fields come back as 0 or "". The returned object is never null.
        APGeoInfo geoInfo = new APGeoInfo();
        geoInfo.longitude = prefs.getFloat(LONGITUDE_KEY, 0f);
        geoInfo.latitude = prefs.getFloat(LATITUDE_KEY, 0f);
        geoInfo.locality = prefs.getString(LOCALITY_KEY, "");
        geoInfo.countryName = prefs.getString(COUNTRY_NAME_KEY, "");
        geoInfo.countryCode = prefs.getString(COUNTRY_CODE_KEY, "");
        geoInfo.postalCode = prefs.getString(POSTAL_CODE_KEY, "");
        return geoInfo;
    }

    /**
     * Internal methods
     */

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getPreferences() {
        // Every setting in this class shares the app-private preferences file "com.zentedor.ape".
        return this.context.getSharedPreferences(
                "com.zentedor.ape", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // This unchecked exception reaches callers of getRegistrationId and setRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
