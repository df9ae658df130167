/*
 * Collects small static helpers used around the app: straight-line distance between map
 * coordinates, dp-to-pixel conversion, choice of content language, the HTTP user agent string, and
 * checks for cached data, installed packages, network state and Android API level. Most methods
 * read from a passed Context, Resources or the shared preferences instance and keep no state of
 * their own. The exception is distanceMeters, which reuses one static result buffer.
 */
package se.tortenix.smspark.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class AppUtils {

    public static String alarmMessageKey = "alarm_message";
    public static String alarmTitleKey = "alarm_title";
    /**
     * Shared output buffer for Location.distanceBetween, reused by every distanceMeters call. With
     * length one, only index 0 is filled, with the distance in metres.
     */
    private static float[] distanceResults = new float[1];

    public static float distanceMeters(LatLng first, LatLng second) {
        Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, distanceResults);
        return distanceResults[0];
    }

    /**
     * Multiplies by the display density, so 16 dp on a density-2.0 screen gives 32 px. A null
     * context yields -1 instead of throwing.
     */
    public static float dpToPixels(final Context context, final float dp) {
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return dp * scale;
        }
        return -1f;
    }

    public static int dpToPixelsInt(final Context context, final float dp) {
        float pixels = dpToPixels(context, dp);
        // Adds 0.5 before truncating, so positive values round to the nearest pixel: 10.6 px
        // becomes 11. The -1 returned for a null context becomes 0 here.
        return (int)(pixels + 0.5f);
    }

    public static String getLocaleLanguage(Resources res) {
        Locale locale = LocaleHelper.INSTANCE.getLocale(res);
        String lang = locale.getLanguage().toLowerCase();
        // Uses contains rather than equals, so any language code containing "sv" or "nb" is kept
        // as is. Every other language, for example "de", falls back to "en".
        if (!lang.contains("sv") && !lang.contains("nb")) {
            lang = "en";
        }
        return lang;
    }

    public static String getUserAgent() {
        // Builds "smspark-android/4.5.0; <os.version>/<Android release>; -/-; <manufacturer>
        // <model>". A "-" is used when the os.version system property is missing.
        return "smspark-android/4.5.0; "
                + System.getProperty("os.version", "-") + "/" + Build.VERSION.RELEASE + ";"
                + " -/-;"
                + " " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * True when the cached data string held by the app-wide SharedAppPreferences instance is
     * non-empty.
     */
    public static boolean hasCachedData() { return !SharedAppPreferences.Companion.requireInstance().getCachedData().isEmpty(); }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
          // An unknown package throws NameNotFoundException, which is turned into false. Flags 0
          // asks for no extra application info.
          context.getPackageManager().getApplicationInfo(packageName, 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isJellyBeanOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the currently active network is checked. A null result means there is no default
        // network and gives false.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isNougatOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void logDebug(final String tag, final String message) {
    }

    public static void logError(final String tag, final String message, final Throwable error) {
    }

}
