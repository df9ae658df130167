// Stand-in for Google Play services' location callback: FusedLocationProviderClient.java hands it each fix that
// Android's LocationManager reports.
package com.google.android.gms.location;

/**
 * This stub lacks onLocationAvailability, which the real callback also has.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
