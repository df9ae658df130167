/*
 * Parking time given as one absolute stop timestamp, returned as a decimal string. It is only
 * valid after the constant's timestamp, and it never repeats.
 */
package se.tortenix.smspark.api.model;

public class StopTimeParkingTime extends ParkingTime {
	private static final int NEW_YEAR_2017_UNIX_TIMESTAMP = 1483228800;
	private final int mStopTime;

	public StopTimeParkingTime(int stopTime) {
		this.mStopTime = stopTime;
	}

	public boolean isRepeating() {return false;}

	@Override
	public String getID() {
		return "";
	}

	public String getTimeValue() {return String.valueOf(mStopTime);}

	public ParkingTimeType getType() {return ParkingTimeType.STOP_TIME;}

	/**
	 * Strictly greater: a stop time of 0, or the constant itself, is invalid.
	 */
	public boolean isValid() {
		return mStopTime > NEW_YEAR_2017_UNIX_TIMESTAMP;
	}
}
