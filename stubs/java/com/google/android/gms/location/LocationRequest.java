// Stand-in for the Play services class LocationRequest of a device: how often and how precisely
// locations are wanted. Here the stand-in FusedLocationProviderApi reads it to pick the Android
// location provider and interval it hands the request on to.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * All three start at 0 here, while a Play services request starts at
     * PRIORITY_BALANCED_POWER_ACCURACY with a one-hour interval.
     */
    private int priority;
    private long interval;
    private long fastestInterval;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval + ", fastest=" + fastestInterval + "}";
    }
}
