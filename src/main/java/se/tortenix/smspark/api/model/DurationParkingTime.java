package se.tortenix.smspark.api.model;

/**
 * Duration parking time.
 */
public class DurationParkingTime extends ParkingTime {

    private final int mDurationSeconds;

    public DurationParkingTime(int secondsDuration) {
        super();
        this.mDurationSeconds = secondsDuration;
    }

    @Override
    public String getTimeValue() {
        // The duration as decimal seconds, for example "3600" for one hour.
        return String.valueOf(mDurationSeconds);
    }

    @Override
    public ParkingTimeType getType() {
        return ParkingTimeType.DURATION;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Maximum duration is 31 days
        final int maxDurationSeconds = 31 * 24 * 60 * 60;
        // 31 days is 2,678,400 seconds; zero and negative durations are invalid.
        return mDurationSeconds > 0 && mDurationSeconds <= maxDurationSeconds;
    }

    // No identification to be added to the request when using duration parking
    @Override
    public String getID() {
        return "";
    }
}
