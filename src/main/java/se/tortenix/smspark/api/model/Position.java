/*
 * Holds a map coordinate read from JSON keys "lat" and "lng", along with an id and an
 * in-distance-radius flag. Equality and hashing use only latitude and longitude, so two positions
 * with different ids or flags still compare equal.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

public class Position {
	@SerializedName("lat") private float mLatitude;
	@SerializedName("lng") private float mLongitude;
	private int id;

	@SerializedName("in_distance_radius")
	private boolean mInDistanceRadius;

	public Position(float latitude, float longitude) {
		this.mLatitude = latitude;
		this.mLongitude = longitude;
	}

	public Position(float latitude, float longitude, boolean inDistanceRadius) {
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mInDistanceRadius = inDistanceRadius;
	}

	/**
	 * Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches the
	 * zero handling in hashCode.
	 */
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		} else if(o != null && Position.class == o.getClass()) {
			Position position = (Position)o;
			if(Float.compare(position.mLatitude, this.mLatitude) != 0) {
				return false;
			} else {
				return Float.compare(position.mLongitude, this.mLongitude) == 0;
			}
		} else {
			return false;
		}
	}

	public int getId() {
		return this.id;
	}

	public float getLatitude() {
		return this.mLatitude;
	}

	public float getLongitude() {
		return this.mLongitude;
	}

	public boolean getInDistanceRadius() {
		return this.mInDistanceRadius;
	}

	/**
	 * Treats 0.0 and -0.0 alike as 0; for example latitude 0 and longitude 0 give a hash of 0.
	 */
	public int hashCode() {
		int result = this.mLatitude != 0.0F?Float.floatToIntBits(this.mLatitude):0;
		result = 31 * result + (this.mLongitude != 0.0F?Float.floatToIntBits(this.mLongitude):0);
		return result;
	}

	public void setId(int id) {
		this.id = id;
	}
}
