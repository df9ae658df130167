/*
 * Holds one parking session as received from a JSON API, through Gson's field mapping, and passes
 * it between Android components as a Parcelable. equals and hashCode cover the same set of fields,
 * so instances can be used as keys in hash-based collections. Parcelling writes a fixed subset of
 * fields in one order, and the private Parcel constructor must read them back in that same order.
 * Fields without @SerializedName take their JSON key from the field name.
 */
package se.tortenix.smspark.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Parking implements Parcelable {

	/**
	 * Marker value for "not set", used as the starting value of fee, estimatedFee and
	 * longtermRenewTime.
	 */
	public static final int UNDEFINED = -1;
	private String number;
	private int zonecode;
	private String regnum;
	private String location;
	private String city;
	private String company;

	private int starttime;
	private int endtime;
	private boolean stoppable;
	/**
	 * Gson builds this class through its public no-arg constructor, so this initializer runs
	 * first; a response without a "fee" key therefore leaves fee at -1 instead of 0.
	 */
	private float fee = UNDEFINED;
	/**
	 * Defaults to UNDEFINED in the same way when the JSON has no "renew_time" key.
	 */
	@SerializedName("renew_time") private int longtermRenewTime = UNDEFINED;
	private double vat;
	@SerializedName("estimated_vat") private double estimatedVat;
	private String comment;
	@SerializedName("text_start_parking") private String extraInfo;
	@SerializedName("long_term_name") private String longTermName;
	@SerializedName("evcs_status") private EVCSessionStatus eVCSessionStatus;
	@SerializedName("evcs_consumption") private double eVCConsumption;
	@SerializedName("evcs_additional_info") private String eVCAdditionalInfo;
	@SerializedName("customer_connection") private boolean customerConnection;
	@SerializedName("customer_connection_name") private String customerConnectionName;
	private String description;
	private int stoptime;
	private boolean repeating;
	@SerializedName("estimated_fee") private float estimatedFee = UNDEFINED;
	private boolean longtime;
	@SerializedName("longterm_type") private String longTermType;
	@SerializedName("parking_status") private String parkingStatus;
	@SerializedName("receipt_link") private String receiptLink;

	/**
	 * Compares every field except receiptLink. Float.compare and Double.compare treat NaN as equal
	 * to NaN and 0.0 as different from -0.0, so two parkings whose fees are 0.0 and -0.0 are not
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || Parking.class != o.getClass()) {
			return false;
		}

		Parking parking = (Parking) o;

		if (zonecode != parking.zonecode) {
			return false;
		}
		if (starttime != parking.starttime) {
			return false;
		}
		if (endtime != parking.endtime) {
			return false;
		}
		if (stoppable != parking.stoppable) {
			return false;
		}
		if (Float.compare(parking.fee, fee) != 0) {
			return false;
		}
		if (Float.compare(parking.estimatedFee, estimatedFee) != 0) {
			return false;
		}
		if (customerConnection != parking.customerConnection) {
			return false;
		}
		if (stoptime != parking.stoptime) {
			return false;
		}
		if (repeating != parking.repeating) {
			return false;
		}
		if (longtime != parking.longtime) {
			return false;
		}
		if (longtermRenewTime != parking.longtermRenewTime) {
			return false;
		}
		if (Double.compare(parking.vat, vat) != 0) {
			return false;
		}
		if (Double.compare(parking.estimatedVat, estimatedVat) != 0) {
			return false;
		}
		if (Double.compare(parking.eVCConsumption, eVCConsumption) != 0) {
			return false;
		}
		if (number != null ? !number.equals(parking.number) : parking.number != null) {
			return false;
		}
		if (regnum != null ? !regnum.equals(parking.regnum) : parking.regnum != null) {
			return false;
		}
		if (location != null ? !location.equals(parking.location) : parking.location != null) {
			return false;
		}
		if (city != null ? !city.equals(parking.city) : parking.city != null) {
			return false;
		}
		if (company != null ? !company.equals(parking.company) : parking.company != null) {
			return false;
		}
		if (customerConnectionName != null ? !customerConnectionName.equals(parking.customerConnectionName) : parking.customerConnectionName != null) {
			return false;
		}
		if (description != null ? !description.equals(parking.description) : parking.description != null) {
			return false;
		}
		if (longTermType != null ? !longTermType.equals(parking.longTermType) : parking.longTermType != null) {
			return false;
		}
		if (parkingStatus != null ? !parkingStatus.equals(parking.parkingStatus) : parking.parkingStatus != null) {
			return false;
		}
		if (comment != null ? !comment.equals(parking.comment) : parking.comment != null) {
			return false;
		}
		if (extraInfo != null ? !extraInfo.equals(parking.extraInfo) : parking.extraInfo != null) {
			return false;
		}
		if (longTermName != null ? !longTermName.equals(parking.longTermName) : parking.longTermName != null) {
			return false;
		}
		// Enum constants are singletons, so comparing references is enough, and two null statuses
		// count as equal.
		if (eVCSessionStatus != parking.eVCSessionStatus) {
			return false;
		}
		return eVCAdditionalInfo != null ? eVCAdditionalInfo.equals(parking.eVCAdditionalInfo) : parking.eVCAdditionalInfo == null;

	}

	/**
	 * Folds the same fields that equals compares, in a fixed order, using the usual multiply-by-31
	 * chain; a null reference contributes 0, so equal objects always give equal hashes.
	 */
	@Override
	public int hashCode() {
		int result;
		long temp;
		result = (number != null ? number.hashCode() : 0);
		result = 31 * result + zonecode;
		result = 31 * result + (regnum != null ? regnum.hashCode() : 0);
		result = 31 * result + (location != null ? location.hashCode() : 0);
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (company != null ? company.hashCode() : 0);
		result = 31 * result + starttime;
		result = 31 * result + endtime;
		result = 31 * result + (stoppable ? 1 : 0);
		// 0.0f and -0.0f both hash to 0 here because != treats them as the same value; for the
		// default fee of -1 the raw bits 0xBF800000 are mixed in.
		result = 31 * result + (fee != +0.0f ? Float.floatToIntBits(fee) : 0);
		result = 31 * result + (estimatedFee != +0.0f ? Float.floatToIntBits(estimatedFee) : 0);
		result = 31 * result + (customerConnection ? 1 : 0);
		result = 31 * result + (customerConnectionName != null ? customerConnectionName.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + stoptime;
		result = 31 * result + (repeating ? 1 : 0);
		result = 31 * result + (longtime ? 1 : 0);
		result = 31 * result + (longTermType != null ? longTermType.hashCode() : 0);
		result = 31 * result + (parkingStatus != null ? parkingStatus.hashCode() : 0);
		result = 31 * result + longtermRenewTime;
		// A double has 64 bits, so its upper and lower halves are XORed together into one int, the
		// same fold Double.hashCode uses; a vat of 0.0 contributes 0.
		temp = Double.doubleToLongBits(vat);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(estimatedVat);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (comment != null ? comment.hashCode() : 0);
		result = 31 * result + (extraInfo != null ? extraInfo.hashCode() : 0);
		result = 31 * result + (longTermName != null ? longTermName.hashCode() : 0);
		result = 31 * result + (eVCSessionStatus != null ? eVCSessionStatus.hashCode() : 0);
		temp = Double.doubleToLongBits(eVCConsumption);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (eVCAdditionalInfo != null ? eVCAdditionalInfo.hashCode() : 0);
		return result;
	}

	public String getCity() {
		return city;
	}

	public String getComment() {
		return comment;
	}

	public String getCompany() {
		return company;
	}

	public String getCustomerConnectionName() {
		return customerConnectionName;
	}

	public String getDescription() {
		return description;
	}

	public String getEVCAdditionalInfo() {
		return eVCAdditionalInfo;
	}

	public double getEVCConsumption() {
		return eVCConsumption;
	}

	public EVCSessionStatus getEVCSessionStatus() {
		return eVCSessionStatus;
	}

	public int getEndtime() {
		return endtime;
	}

	public float getEstimatedFee() {
		return estimatedFee;
	}

	public double getEstimatedVat() {
		return estimatedVat;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public float getFee() {
		return fee;
	}

	public String getLocation() {
		return location;
	}

	public String getLongTermName() {
		return longTermName;
	}

	public String getLongTermType() {
		return longTermType;
	}

	public int getLongtermRenewTime() {
		return longtermRenewTime;
	}

	public String getNumber() {
		return number;
	}

	public String getParkingStatus() {
		return parkingStatus;
	}

	public String getReceiptLink() {
		return receiptLink;
	}

	public String getRegnum() {
		return regnum;
	}

	public int getStarttime() {
		return starttime;
	}

	public int getStopTime() {
		return stoptime;
	}

	public double getVat() {
		return vat;
	}

	public int getZonecode() {
		return zonecode;
	}

	public boolean isCustomerConnection() {
		return customerConnection;
	}

	/**
	 * True exactly when an EV charging status is present, as when the "evcs_status" key was in the
	 * JSON.
	 */
	public boolean isEVCParking() {
		return eVCSessionStatus != null;
	}

	public boolean isLongTime() {
		return longtime;
	}

	public boolean isRepeating() {
		return repeating;
	}

	public boolean isStoppable() {
		return stoppable;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setCustomerConnection(boolean customerConnection) {
		this.customerConnection = customerConnection;
	}

	public void setCustomerConnectionName(String customerConnectionName) {
		this.customerConnectionName = customerConnectionName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEVCAdditionalInfo(String eVCAdditionalInfo) {
		this.eVCAdditionalInfo = eVCAdditionalInfo;
	}

	public void setEVCConsumption(double consumption) {
		this.eVCConsumption = consumption;
	}

	public void setEVCSessionStatus(EVCSessionStatus eVCSessionStatus) {
		this.eVCSessionStatus = eVCSessionStatus;
	}

	public void setEndtime(int endtime) {
		this.endtime = endtime;
	}

	public void setEstimatedVat(double estimatedVat) {
		this.estimatedVat = estimatedVat;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setFee(float fee) {
		this.fee = fee;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setLongTermName(String longTermName) {
		this.longTermName = longTermName;
	}

	public void setLongTermType(String longTermType) {
		this.longTermType = longTermType;
	}

	public void setLongTime(boolean longtime) {
		this.longtime = longtime;
	}

	public void setLongtermRenewTime(int longtermRenewTime) {
		this.longtermRenewTime = longtermRenewTime;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setParkingStatus(String parkingStatus) {
		this.parkingStatus = parkingStatus;
	}

	public void setReceiptLink(String link) {
		this.receiptLink = link;
	}

	public void setRegnum(String regnum) {
		this.regnum = regnum;
	}

	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}

	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}

	public void setStoppable(boolean stoppable) {
		this.stoppable = stoppable;
	}

	public void setVat(double vat) {
		this.vat = vat;
	}

	public void setZonecode(int zonecode) {
		this.zonecode = zonecode;
	}

	/**
	 * No file descriptors are written to the parcel, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes sixteen fields, and the private Parcel constructor must read them in exactly this
	 * order and with the same types. A parking read back from a parcel holds its field
	 * initializers for everything not written here, for example longtermRenewTime -1, vat 0.0 and
	 * a null eVCSessionStatus, so isEVCParking returns false on such a copy.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.number);
		dest.writeInt(this.zonecode);
		dest.writeString(this.regnum);
		dest.writeString(this.location);
		dest.writeString(this.city);
		dest.writeString(this.company);
		dest.writeInt(this.starttime);
		dest.writeInt(this.endtime);
		// Parcel has no direct boolean slot here, so each flag is stored as byte 1 or 0 and read
		// back as "not zero".
		dest.writeByte(this.stoppable ? (byte) 1 : (byte) 0);
		dest.writeFloat(this.fee);
		dest.writeFloat(this.estimatedFee);
		dest.writeByte(this.customerConnection ? (byte) 1 : (byte) 0);
		dest.writeString(this.customerConnectionName);
		dest.writeString(this.description);
		dest.writeInt(this.stoptime);
		dest.writeByte(this.repeating ? (byte) 1 : (byte) 0);
	}

	/**
	 * Used by Gson and by callers that fill a parking through the setters.
	 */
	public Parking() {}

	/**
	 * Mirrors writeToParcel step for step; reading a field out of order would shift every later
	 * value into the wrong field.
	 */
	private Parking(Parcel in) {
		this.number = in.readString();
		this.zonecode = in.readInt();
		this.regnum = in.readString();
		this.location = in.readString();
		this.city = in.readString();
		this.company = in.readString();
		this.starttime = in.readInt();
		this.endtime = in.readInt();
		this.stoppable = in.readByte() != 0;
		this.fee = in.readFloat();
		this.estimatedFee = in.readFloat();
		this.customerConnection = in.readByte() != 0;
		this.customerConnectionName = in.readString();
		this.description = in.readString();
		this.stoptime = in.readInt();
		this.repeating = in.readByte() != 0;
	}

	/**
	 * Android finds this static field by name to rebuild parkings from a parcel; newArray lets the
	 * framework create typed arrays of them.
	 */
	public static final Parcelable.Creator<Parking> CREATOR = new Parcelable.Creator<Parking>() {
		public Parking createFromParcel(Parcel source) {
			return new Parking(source);
		}

		public Parking[] newArray(int size) {
			return new Parking[size];
		}
	};
}
