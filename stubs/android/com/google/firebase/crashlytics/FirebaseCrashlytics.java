// Stand-in for Firebase Crashlytics (a remote crash report service): logs each report and the user it is for.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId = "";

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "User id: " + identifier);
    }

    /**
     * Only logs here; real Crashlytics records a non-fatal report for upload.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception (user " + userId + ")", throwable);
    }
}
