/*
 * Wraps an Android Bundle, inherited from APLogBundle, as a typed record of one log: each setter
 * stores a value under a fixed string key and the matching getter reads it back. Getters for
 * numeric and boolean fields check containsKey first and return null when the key was never set,
 * so an unset field is told apart from zero or false. The no-argument constructor starts a new log
 * tagged with EXTRA_LOGTYPE_SYSTEM, while the Bundle constructor wraps one that already exists.
 * APLogManager fills these fields per log kind and stores one of the TYPE_ constants through
 * setStatus.
 */
package com.zentedor.ape;

import android.os.Bundle;

/**
 * Log managed by {APLogManager}.
 */

class APLogInfo extends APLogBundle {

    /**
     * Each key is read and written only by its own getter and setter pair; changing a key string
     * changes the name the value is stored under in the Bundle.
     */
    private static final String KEY_REGISTRATION_ID = "registrationID";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_SDK_VERSION = "sdkVersion";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_RADIUS = "radius";
    private static final String KEY_CITY_NAME = "city-name";
    private static final String KEY_COUNTRY_NAME = "country-name";
    private static final String KEY_COUNTRY_CODE = "country-code";
    private static final String KEY_POSTAL_CODE = "postal-code";
    private static final String KEY_OS_NAME = "osName";
    private static final String KEY_OS_VERSION = "osVersion";
    private static final String KEY_OS_LANGUAGE = "osLanguage";
    private static final String KEY_OS_COUNTRY = "osCountry";
    private static final String KEY_SIM_COUNTRY = "simCountry";
    private static final String KEY_SIM_OPERATOR = "simOperator";
    private static final String KEY_SIM_OPERATOR_NAME = "simOperatorName";
    private static final String KEY_DEVICE_BRAND = "devicebrand";
    private static final String KEY_DEVICE_MODEL = "devicemodel";
    private static final String KEY_DEVICE_TYPE = "devicetype";
    private static final String KEY_DEVICE_ACTIVITY = "deviceactivity";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_CAMPAIGN_ID = "campaignID";
    private static final String KEY_CNID = "cnid";
    private static final String KEY_PNID = "pnid";
    private static final String KEY_ACTION_CONTEXT = "actionContext";
    private static final String KEY_ACTION_INDEX = "actionIndex";
    private static final String KEY_ACTION_TYPE = "actionType";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SUBSCRIPTION = "subscription";
    private static final String KEY_NOTIFICATION_STATE = "notificationState";
    private static final String KEY_PRODUCT_ID = "product-id";

    /**
     * Wraps an existing Bundle, so the getters see whatever values it already holds.
     */
    protected APLogInfo(Bundle bundle) {
        super(bundle);
    }

    /**
     * Starts an empty log whose type is handed to APLogBundle as EXTRA_LOGTYPE_SYSTEM.
     */
    protected APLogInfo() {
        super(EXTRA_LOGTYPE_SYSTEM);
    }

    /**
     * String getters return what Bundle.getString gives, which is null when the key is absent; no
     * containsKey check is needed for them.
     */
    String getRegistrationID() {
        return bundle.getString(KEY_REGISTRATION_ID);
    }

    void setRegistrationID(String value) {
        bundle.putString(KEY_REGISTRATION_ID, value);
    }

    void setAppVersion(String value) {
        bundle.putString(KEY_APP_VERSION, value);
    }

    String getAppVersion() {
        return bundle.getString(KEY_APP_VERSION);
    }

    void setSdkVersion(String value) {
        bundle.putString(KEY_SDK_VERSION, value);
    }

    String getSdkVersion() {
        return bundle.getString(KEY_SDK_VERSION);
    }

    /**
     * The containsKey guard matters because getDouble returns 0.0 for a missing key; with it, an
     * unset latitude yields null instead of a position at 0.0.
     */
    Double getLatitude() {
        return bundle.containsKey(KEY_LATITUDE) ? bundle.getDouble(KEY_LATITUDE) : null;
    }

    void setLatitude(double value) {
        bundle.putDouble(KEY_LATITUDE, value);
    }

    Double getLongitude() {
        return bundle.containsKey(KEY_LONGITUDE) ? bundle.getDouble(KEY_LONGITUDE) : null;
    }

    void setLongitude(double value) {
        bundle.putDouble(KEY_LONGITUDE, value);
    }

    /**
     * fillLocation in APLogManager stores 0 here whenever geo info exists, so a null radius means
     * no location was filled at all.
     */
    Double getRadius() {
        return bundle.containsKey(KEY_RADIUS) ? bundle.getDouble(KEY_RADIUS) : null;
    }

    void setRadius(double value) {
        bundle.putDouble(KEY_RADIUS, value);
    }

    public String getCityName() {
        return bundle.getString(KEY_CITY_NAME);
    }

    public void setCityName(String value) {
        bundle.putString(KEY_CITY_NAME, value);
    }

    public String getCountryCode() {
        return bundle.getString(KEY_COUNTRY_CODE);
    }

    public void setCountryCode(String value) {
        bundle.putString(KEY_COUNTRY_CODE, value);
    }

    public String getCountryName() {
        return bundle.getString(KEY_COUNTRY_NAME);
    }

    public void setCountryName(String value) {
        bundle.putString(KEY_COUNTRY_NAME, value);
    }

    public String getPostalCode() {
        return bundle.getString(KEY_POSTAL_CODE);
    }

    public void setPostalCode(String value) {
        bundle.putString(KEY_POSTAL_CODE, value);
    }

    String getOSName() {
        return bundle.getString(KEY_OS_NAME);
    }

    public void setOSName(String value) {
        bundle.putString(KEY_OS_NAME, value);
    }

    String getOSVersion() {
        return bundle.getString(KEY_OS_VERSION);
    }

    public void setOSVersion(String value) {
        bundle.putString(KEY_OS_VERSION, value);
    }

    String getOSLanguage() {
        return bundle.getString(KEY_OS_LANGUAGE);
    }

    public void setOSLanguage(String value) {
        bundle.putString(KEY_OS_LANGUAGE, value);
    }

    String getOSCountry() {
        return bundle.getString(KEY_OS_COUNTRY);
    }

    public void setOSCountry(String value) {
        bundle.putString(KEY_OS_COUNTRY, value);
    }

    String getSimCountry() {
        return bundle.getString(KEY_SIM_COUNTRY);
    }

    void setSimCountry(String value) {
        bundle.putString(KEY_SIM_COUNTRY, value);
    }

    String getSimOperator() {
        return bundle.getString(KEY_SIM_OPERATOR);
    }

    void setSimOperator(String value) {
        bundle.putString(KEY_SIM_OPERATOR, value);
    }

    String getSimOperatorName() {
        return bundle.getString(KEY_SIM_OPERATOR_NAME);
    }

    void setSimOperatorName(String value) {
        bundle.putString(KEY_SIM_OPERATOR_NAME, value);
    }

    String getDeviceBrand() {
        return bundle.getString(KEY_DEVICE_BRAND);
    }

    void setDeviceBrand(String value) {
        bundle.putString(KEY_DEVICE_BRAND, value);
    }

    String getDeviceModel() {
        return bundle.getString(KEY_DEVICE_MODEL);
    }

    void setDeviceModel(String value) {
        bundle.putString(KEY_DEVICE_MODEL, value);
    }

    String getDeviceType() {
        return bundle.getString(KEY_DEVICE_TYPE);
    }

    void setDeviceType(String value) {
        bundle.putString(KEY_DEVICE_TYPE, value);
    }

    String getDeviceActivity() {
        return bundle.getString(KEY_DEVICE_ACTIVITY);
    }

    void setDeviceActivity(String value) {
        bundle.putString(KEY_DEVICE_ACTIVITY, value);
    }

    /**
     * Same null-when-absent rule for a long; getLong alone would return 0 and hide that a session
     * end never recorded a duration.
     */
    Long getDuration() {
        return bundle.containsKey(KEY_DURATION) ? bundle.getLong(KEY_DURATION) : null;
    }

    void setDuration(long value) {
        bundle.putLong(KEY_DURATION, value);
    }

    /**
     * Integer ids follow the same rule: getInt would give 0 for a missing key, which could not be
     * told apart from a real id of 0.
     */
    Integer getCampaignID() {
        return bundle.containsKey(KEY_CAMPAIGN_ID) ? bundle.getInt(KEY_CAMPAIGN_ID) : null;
    }

    void setCampaignID(int value) {
        bundle.putInt(KEY_CAMPAIGN_ID, value);
    }

    Integer getCnid() {
        return bundle.containsKey(KEY_CNID) ? bundle.getInt(KEY_CNID) : null;
    }

    void setCnid(int value) {
        bundle.putInt(KEY_CNID, value);
    }

    Integer getPnid() {
        return bundle.containsKey(KEY_PNID) ? bundle.getInt(KEY_PNID) : null;
    }

    void setPnid(int value) {
        bundle.putInt(KEY_PNID, value);
    }

    /**
     * The action context is held as a long, unlike the int ids, and is only set by sendAction
     * through fillActionDetails.
     */
    Long getActionContext() {
        return bundle.containsKey(KEY_ACTION_CONTEXT) ? bundle.getLong(KEY_ACTION_CONTEXT) : null;
    }

    void setActionContext(long value) {
        bundle.putLong(KEY_ACTION_CONTEXT, value);
    }

    Integer getActionIndex() {
        return bundle.containsKey(KEY_ACTION_INDEX) ? bundle.getInt(KEY_ACTION_INDEX) : null;
    }

    void setActionIndex(int value) {
        bundle.putInt(KEY_ACTION_INDEX, value);
    }

    Integer getActionType() {
        return bundle.containsKey(KEY_ACTION_TYPE) ? bundle.getInt(KEY_ACTION_TYPE) : null;
    }

    void setActionType(int value) {
        bundle.putInt(KEY_ACTION_TYPE, value);
    }

    String getNotificationState() {
        return bundle.getString(KEY_NOTIFICATION_STATE);
    }

    void setNotificationState(String value) {
        bundle.putString(KEY_NOTIFICATION_STATE, value);
    }

    Integer getStatus() {
        return bundle.containsKey(KEY_STATUS) ? bundle.getInt(KEY_STATUS) : null;
    }

    /**
     * Takes a boxed Integer but stores it with putInt, so the value is unboxed; passing null
     * throws NullPointerException.
     */
    void setStatus(Integer value) {
        bundle.putInt(KEY_STATUS, value);
    }

    /**
     * Returns null rather than false when no subscription flag was stored, so callers must handle
     * a missing value before unboxing.
     */
    Boolean getSubscription() {
        return bundle.containsKey(KEY_SUBSCRIPTION) ? bundle.getBoolean(KEY_SUBSCRIPTION) : null;
    }

    void setSubscription(boolean value) {
        bundle.putBoolean(KEY_SUBSCRIPTION, value);
    }

    /**
     * Product id is kept as a CharSequence, unlike the other text fields, and cast back to String;
     * setProductId only stores Strings, so the cast holds for values set here.
     */
    String getProductId() {
        return bundle.containsKey(KEY_PRODUCT_ID) ? (String)bundle.getCharSequence(KEY_PRODUCT_ID) : null;
    }

    /**
     * Returns this so calls can be chained, though typed as the base APLogBundle, so a chain
     * cannot continue with APLogInfo setters without a cast.
     */
    APLogBundle setProductId(String productId) {
        bundle.putCharSequence(KEY_PRODUCT_ID, productId);
        return this;
    }

    /**
     * Values stored under the status key by fillHeader to say what kind of log this is; 6 and 13
     * to 19 have no constant here.
     */
    static final int TYPE_SESSION_START         = 0;
    static final int TYPE_SESSION_END           = 1;
    static final int TYPE_EVENT_VALUES          = 2;
    static final int TYPE_CAMPAIGN_SHOWN        = 3;
    static final int TYPE_CAMPAIGN_CLICKED      = 4;
    static final int TYPE_CAMPAIGN_ACTION       = 5;
    static final int TYPE_ACTION                = 7;
    static final int TYPE_CAMPAIGN_TRIGGER      = 8;
    static final int TYPE_CAMPAIGN_STATUS       = 9;
    static final int TYPE_GEOFENCE_ENTER        = 10;
    static final int TYPE_GEOFENCE_EXIT         = 11;
    static final int TYPE_GEOFENCE_DWELL        = 12;
    /**
     * Used only by prepareDelayedLog, whose log is sent five seconds after it is prepared unless a
     * newer call replaces it first.
     */
    static final int TYPE_DELAYED               = 20;

}
