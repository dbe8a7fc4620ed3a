/*
 * Wraps a Bundle carrying a log type, a date and a unique id. fromBundle picks the subclass from
 * the stored type, 0 for APCustomLogBundle and 1 for APLogInfo. It returns null for a null bundle
 * or a missing or unknown type. Getters return null for absent keys; setters return this.
 */
package com.zentedor.ape;

import android.os.Bundle;

class APLogBundle {
    protected static final String EXTRA_LOGTYPE = "log-type";
    protected static final int EXTRA_LOGTYPE_CUSTOM = 0;
    protected static final int EXTRA_LOGTYPE_SYSTEM = 1;

    private static final String KEY_DATE = "date";
    private static final String KEY_UNIQUE_ID = "unique-id";

    protected Bundle bundle;


    protected APLogBundle(int logType) {
        bundle = new Bundle();
        bundle.putInt(EXTRA_LOGTYPE, logType);
    }

    /**
     * Uses the given bundle itself, so writes through this object change it.
     */
    protected APLogBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    protected APLogBundle(int logType, String date, String uniqueId) {
        this(logType);
        setDate(date);
        setUniqueId(uniqueId);
    }

    static APLogBundle fromBundle(Bundle value) {
        if (value == null || !value.containsKey(EXTRA_LOGTYPE))
            return null;

        switch (value.getInt(EXTRA_LOGTYPE)) {
            case EXTRA_LOGTYPE_CUSTOM:
                return new APCustomLogBundle(value);

            case EXTRA_LOGTYPE_SYSTEM:
                return new APLogInfo(value);

            default:
                return null;
        }
    }

    Bundle getBundle() {
        return this.bundle;
    }

    String getDate() {
        // The date is kept as a CharSequence and cast back to String.
        return this.bundle.containsKey(KEY_DATE) ? (String) this.bundle.getCharSequence(KEY_DATE) : null;
    }

    APLogBundle setDate(String date) {
        this.bundle.putCharSequence(KEY_DATE, date);
        return this;
    }

    String getUniqueId() {
        return this.bundle.containsKey(KEY_UNIQUE_ID) ? (String) this.bundle.getCharSequence(KEY_UNIQUE_ID) : null;
    }

    APLogBundle setUniqueId(String uniqueId) {
        this.bundle.putCharSequence(KEY_UNIQUE_ID, uniqueId);
        return this;
    }
}
