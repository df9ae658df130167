/*
 * Holds a polygon from JSON as an "exterior" list of floats and a list of "interiors", each itself
 * a list of floats. Equality and hashing delegate to List.equals and List.hashCode, which compare
 * element by element in order.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RawPolygon {
	@SerializedName("interiors") private final List<List<Float>> mInteriors;
	@SerializedName("exterior") private List<Float> mExterior;

	public RawPolygon(List<Float> exterior, List<List<Float>> interiors) {
		this.mExterior = exterior;
		this.mInteriors = interiors;
	}

	/**
	 * Dereferences both lists, so both must be non-null for equals and hashCode to return.
	 */
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		} else if(o != null && RawPolygon.class == o.getClass()) {
			RawPolygon that = (RawPolygon)o;
			return !this.mExterior.equals(that.mExterior)?false:this.mInteriors.equals(that.mInteriors);
		} else {
			return false;
		}
	}

	public List<Float> getExterior() {
		return this.mExterior;
	}

	public List<List<Float>> getInteriors() {
		return this.mInteriors;
	}

	public int hashCode() {
		int result = this.mExterior.hashCode();
		result = 31 * result + this.mInteriors.hashCode();
		return result;
	}
}
