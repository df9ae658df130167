/*
 * Formats parking lengths as text and turns a requested length into a parking time or an end
 * timestamp, following a zone's time rules. createParkingTime and computeEndTimestamp both read
 * the clock through now(), so overriding now() fixes the current time for both.
 */
package se.tortenix.smspark.view.timepicker;

import android.content.Context;

import org.joda.time.DateTime;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.DurationParkingTime;
import se.tortenix.smspark.api.model.ParkingTime;
import se.tortenix.smspark.api.model.StopTimeParkingTime;
import se.tortenix.smspark.api.model.ZoneRestriction;

public class ParkingTimeCalculator {
    public String formatDuration(int seconds, Context context) {
        // Splits seconds into whole days, then hours and minutes left over. For example, 5400 s
        // gives 0 days, 1 hour and 30 minutes and uses the hours-and-minutes pattern. Minutes are
        // printed only when days is 0.
        int days     = seconds / 86400;
        int hours    = (seconds / 3600) - (days * 24);
        int minutes  = (seconds / 60) - ((days + hours) * 60);
        // Without a Context, fixed built-in patterns replace the string resources.
        if (context != null) {
            if (days > 0) {
                return String.format(context.getString(R.string.time_picker_days_hours), days, hours);
            } else if (hours > 0) {
                return String.format(context.getString(R.string.time_picker_hours_minutes), hours, minutes);
            } else {
                return String.format(context.getString(R.string.time_picker_minutes), minutes);
            }

        } else {
            if (days > 0) {
                return String.format("%d dagar %d tim", days, hours);
            } else if (hours > 0) {
                return String.format("%d tim %d min", hours, minutes);
            } else {
                return String.format("%d min", minutes);
            }
        }
    }

    /**
     * With time rule 1, a length under the zone's maximum stays a duration, and otherwise parking
     * stops at the restriction's end time. With rule 2, parking stops at the forbidden timestamp
     * if now plus the length passes it. A null restriction or any other rule gives the plain
     * duration.
     */
    public ParkingTime createParkingTime(ZoneRestriction restriction, int parkingLengthSeconds) {
        if (restriction != null) {
            if (restriction.timeRule == 1) {
                if (restriction.maxTime > parkingLengthSeconds) {
                    return new DurationParkingTime(parkingLengthSeconds);
                } else {
                    return new StopTimeParkingTime(restriction.endTime);
                }
            } else if (restriction.timeRule == 2) {
                // forbiddenTimestamp is in seconds. The 1000L factor converts it to milliseconds
                // as a long, so the product cannot overflow int.
                DateTime forbiddenDate = new DateTime(restriction.forbiddenTimestamp * 1000L);
                if (now().plusSeconds(parkingLengthSeconds).isAfter(forbiddenDate)) {
                    return new StopTimeParkingTime(restriction.forbiddenTimestamp);
                } else {
                    return new DurationParkingTime(parkingLengthSeconds);
                }
            }
        }
        return new DurationParkingTime(parkingLengthSeconds);
    }

    public DateTime now() {
        return DateTime.now();
    }

    /**
     * Returns epoch seconds. When the restriction's isTimeOk flag is false, the result is the
     * restriction's end time. Otherwise it is now plus the length, for example 1000 s now plus 600
     * gives 1600.
     */
    public int computeEndTimestamp(ZoneRestriction zoneRestriction, int parkingLengthSeconds) {
        DateTime endOfParkingTime = now().plusSeconds(parkingLengthSeconds);

        if (zoneRestriction != null && !zoneRestriction.isTimeOk) {
            return zoneRestriction.endTime;
        }
        return (int) (endOfParkingTime.getMillis() / 1000);
    }
}
