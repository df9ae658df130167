// Stand-in for Firebase Analytics (a remote analytics service): logs each event, user property and user id.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Event ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, text.append('}').toString());
    }

    /** A null value removes the property. */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "User property " + name + (value == null ? " removed" : " = " + value));
    }

    public void setUserId(String id) {
        Log.i(TAG, "User id: " + id);
    }

    /**
     * This stub only writes a log line. Firebase's method also clears the app's analytics data on
     * the device and resets its app instance id.
     */
    public void resetAnalyticsData() {
        Log.i(TAG, "Analytics data reset");
    }
}
