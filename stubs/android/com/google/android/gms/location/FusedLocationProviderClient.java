// Stand-in for Google Play services' fused location client (it needs the Play services app, which this machine
// lacks): it hands on to Android's LocationManager. Updates come from the providers that the request's priority
// uses (high accuracy: GPS and network; no power: passive; otherwise network), each fix as one LocationResult; the
// last location is the newest last known fix of the enabled providers. Under Robolectric a test or a run sets the
// fixes on ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** A null looper delivers on the calling thread's looper. A callback given again replaces its request. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each delivery holds exactly one fix, while the real client can batch several
                // fixes into one result.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        SecurityException refused = null;
        boolean requested = false;
        for (String provider : providersFor(request.priority)) {
            try {
                // Each provider is asked at the request's fastest interval, and the request's
                // interval goes unused. The real client aims at the interval and only lets fixes
                // come as often as the fastest interval.
                locationManager.requestLocationUpdates(provider, request.fastestIntervalMillis, 0f, listener, looper);
                requested = true;
            } catch (SecurityException e) {
                refused = e;
            }
        }
        if (!requested && refused != null) {
            return Tasks.forException(refused);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private List<String> providersFor(int priority) {
        List<String> wanted = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                wanted.add(LocationManager.GPS_PROVIDER);
            }
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.retainAll(locationManager.getAllProviders());
        return wanted;
    }
}
