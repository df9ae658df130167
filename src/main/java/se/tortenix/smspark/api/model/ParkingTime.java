/*
 * Abstract description of a chosen parking time: its value as text, its kind, validity, repetition
 * and ID.
 */
package se.tortenix.smspark.api.model;

public abstract class ParkingTime {

	public enum ParkingTimeType {
		DURATION,
		STOP_TIME,
		LONG_TERM
	}

	public abstract String getTimeValue();
	public abstract ParkingTimeType getType();
	public abstract boolean isValid();

	public abstract boolean isRepeating();
	public abstract String getID();
}
