/*
 * Keeps one saved location per parking number, each in its own private preferences file named
 * after that number; saveLocation stores the coordinates and getLocation rebuilds a Location from
 * them.
 */
package se.tortenix.smspark.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Stores the last parked location into preferences.
 */
public class ParkingLocationStore {

    private SharedPreferences preferences;

    public ParkingLocationStore(String parkingNumber, Context context) {
        preferences = context.getSharedPreferences("parkpref:"+parkingNumber, Context.MODE_PRIVATE);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public Location getLocation() {
        // A stored lat of 0, which is also the default when nothing was saved, makes this return
        // null.
        if (preferences.getLong("lat", 0l)==0)
            return null;
        final Double lat = Double.longBitsToDouble(preferences.getLong("lat", 0l));
        final Double lon = Double.longBitsToDouble(preferences.getLong("lng", 0l));
        Location location = new Location("preferences");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    public void saveLocation(Location location) {
        // SharedPreferences has no double type, so each coordinate is stored as its raw IEEE 754
        // bits and restored with longBitsToDouble.
        Long lat = Double.doubleToLongBits(location.getLatitude());
        Long lng = Double.doubleToLongBits(location.getLongitude());
        preferences.edit().putLong("lat", lat).putLong("lng", lng).apply();
    }
}
