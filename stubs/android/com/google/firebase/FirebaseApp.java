// Stand-in for Firebase's app (Google's remote services need the Play services app, which this machine lacks):
// initializing only logs that the app would now report to Firebase.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static final String TAG = "FirebaseApp";
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Never null here, whereas Firebase returns null when no default options are found.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i(TAG, "Initialized for " + context.getPackageName());
        }
        return instance;
    }
}
