/*
 * Makes sure location can be used before reporting readiness. Without fine location permission it
 * requests the permission; with location turned off it shows the settings dialog; otherwise it
 * calls the callback's onReady.
 */
package se.tortenix.smspark.view.zonelist;

import android.app.Activity;
import android.content.pm.PackageManager;

import se.tortenix.smspark.util.location.LocationUtils;

public class LocationGate {

    private LocationCallback callback;
    private Activity activity;

    public LocationGate(Activity activity, LocationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void ensureLocationReady() {
        // Each step returns right after prompting, so onReady never runs in the same pass as a
        // prompt.
        if (!LocationUtils.hasFineLocationPermission(activity)) {
            LocationUtils.requestLocationPermission(activity);
            return;
        }

        if (!LocationUtils.isLocationEnabled(activity)) {
            LocationUtils.showLocationSettingsDialog(activity);
            return;
        }
        notifyReady();
    }

    /**
     * The answer to the permission request above (code 1503): a grant goes on to the settings
     * check, as a new tap would.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == 1503 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensureLocationReady();
        }
    }

    /**
     * Skips both checks.
     */
    public void notifyReady() {
        callback.onReady();
    }

    public interface LocationCallback {
        void onReady();
    }
}
