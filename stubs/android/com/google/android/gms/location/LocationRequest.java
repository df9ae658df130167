// Stand-in for Google Play services' location request: how often and how precisely fixes are wanted.
// FusedLocationProviderClient.java asks Android's LocationManager for them with these settings.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = 102;
    long intervalMillis = 60 * 60 * 1000L;
    long fastestIntervalMillis = intervalMillis / 6;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // Unlike the real request, an unset fastest interval stays at 600000 ms here rather than
        // becoming interval/6.
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMillis = millis;
        return this;
    }
}
