/*
 * Keeps the rating-prompt state in one private SharedPreferences file: whether the user was asked,
 * whether to ask later, how many parkings were started, and an ask count. Every accessor is static
 * and goes through a single cached SharedPreferences instance. Values that were never stored read
 * as 0 or false.
 */
package se.tortenix.smspark.rating;

import android.content.Context;
import android.content.SharedPreferences;

public class RatingPreferences {

    private static final String RATING_PREFERENCES = "rating_preferences";

    private static final String ASKED_FOR_RATING = "rating_preferences_asked_for_rating";
    private static final String PARKINGS_STARTED = "rating_preferences_parkings_started";
    private static final String SHOULD_ASK_LATER = "rating_preferences_should_ask_later";
    private static final String ASK_COUNT = "rating_preferences_ask_count";
    private static SharedPreferences preferences = null;

    public static int getAskCount(Context context) {
        return getPreferences(context).getInt(ASK_COUNT, 0);
    }

    public static int getParkingsStarted(Context context) {
        return getPreferences(context).getInt(PARKINGS_STARTED, 0);
    }

    /**
     * Opens the file on the first call and caches it in the static field, so later calls reuse it
     * whatever Context they pass.
     */
    private static SharedPreferences getPreferences(Context context) {

        if (preferences == null) {
            preferences = context.getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static boolean wasAskedForRating(Context context) {
        return getPreferences(context).getBoolean(ASKED_FOR_RATING, false);
    }

    public static void incrementParkingsStarted(Context context) {

        // Reads the stored count and then writes it back one higher, so a stored 9 becomes 10.
        // apply() updates the in-memory copy at once, so the next read sees 10 before the disk
        // write finishes.
        int parkingsStarted = getParkingsStarted(context) + 1;
        getPreferences(context).edit().putInt(PARKINGS_STARTED, parkingsStarted).apply();
    }

    public static void setAskedForRating(Context context, boolean askedForRating) {
        getPreferences(context).edit().putBoolean(ASKED_FOR_RATING, askedForRating).apply();
    }

    public static void setShouldAskLater(Context context, boolean askAgain) {
        getPreferences(context).edit().putBoolean(SHOULD_ASK_LATER, askAgain).apply();
    }

    public static boolean shouldAskLater(Context context) {
        return getPreferences(context).getBoolean(SHOULD_ASK_LATER, false);
    }
}
