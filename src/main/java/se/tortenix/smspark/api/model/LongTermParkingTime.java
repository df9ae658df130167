/*
 * A long-term parking time holding a duration string, which serves as both ID and time value, and
 * a repeating flag passed in by the caller.
 */
package se.tortenix.smspark.api.model;

/**
 * Simple long term parking time.
 */
public class LongTermParkingTime extends ParkingTime {

    public enum LongTermDuration {
        UNDEFINED {
            @Override
            public String toString() {
                return "undefined";
            }
        }
    }

    private final String mDuration;
    private final boolean mRepeating;

    public LongTermParkingTime(String duration, boolean repeating) {
        super();
        this.mDuration = duration;
        this.mRepeating = repeating;
    }

    @Override
    public String getID() {
        return mDuration;
    }

    @Override
    public String getTimeValue() {
        return mDuration;
    }

    @Override
    public ParkingTimeType getType() {
        return ParkingTimeType.LONG_TERM;
    }

    @Override
    public boolean isRepeating() {
        return mRepeating;
    }

    @Override
    public boolean isValid() {
        // Valid unless the duration equals "undefined", the text of UNDEFINED, compared ignoring
        // case.
        return ! mDuration.equalsIgnoreCase(LongTermDuration.UNDEFINED.toString());
    }

}
