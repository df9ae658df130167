/*
 * Decides when to show a rating prompt from the counters kept in RatingPreferences, and writes
 * started parkings and the user's answers back there.
 */
package se.tortenix.smspark.rating;

import android.content.Context;

public class RatingPrompter {

    private Context context;

    public RatingPrompter(Context context) {
        this.context = context;
    }

    public void recordParkingStarted() {

        RatingPreferences.incrementParkingsStarted(context);
    }

    public void markAskedForRating() {

        RatingPreferences.setAskedForRating(context, true);
    }

    public void setShouldAskLater(boolean shouldAskLater) {

        RatingPreferences.setShouldAskLater(context, shouldAskLater);
    }

    private int computeAskThreshold(boolean askedForRating, boolean shouldAskLater) {

        int askCount = RatingPreferences.getAskCount(context);
        // The threshold grows by 3 for each counted ask: an ask count of 0 needs 10 started
        // parkings, and an ask count of 2 needs 16.
        return 10 + askCount * 3;
    }

    public boolean shouldShowRatingPrompt() {

        boolean askedForRating = RatingPreferences.wasAskedForRating(context);
        boolean shouldAskLater = RatingPreferences.shouldAskLater(context);
        int requiredParkingsStarted = computeAskThreshold(askedForRating, shouldAskLater);
        int parkingsStarted = RatingPreferences.getParkingsStarted(context);

        // True only when the user has not been asked yet or asked to be reminded, the threshold
        // has been reached, and fewer than 4 asks have been counted.
        return (!askedForRating || shouldAskLater) && parkingsStarted >= requiredParkingsStarted
                && RatingPreferences.getAskCount(context) < 4;
    }
}
