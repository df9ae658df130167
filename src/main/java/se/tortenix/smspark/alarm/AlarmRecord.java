/*
 * Holds the pair of request codes under which a parking's reminder and expiry alarms are
 * registered, plus the parking number and whether the parking is stoppable. Instances act as
 * values: equals and hashCode use all four fields, which lets AlarmSender remove a loaded record
 * from its stored list, and writeToParcel and the private Parcel constructor move the fields in
 * one fixed order.
 */
package se.tortenix.smspark.alarm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Record of the two alarms scheduled for a parking.
 */
public class AlarmRecord implements Parcelable
{
	
    private final int requestCode;
    private final int secondRequestCode;
    private final String parkingNumber;
    private final boolean stoppable;

    public int getRequestCode() {
        return requestCode;
    }

    public String getParkingNumber() {
        return parkingNumber;
    }

    public int getSecondRequestCode() {
        return secondRequestCode;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public AlarmRecord(int requestCode, int secondRequestCode, String parkingNumber, boolean stoppable) {
        this.requestCode = requestCode;
        this.secondRequestCode = secondRequestCode;
        this.parkingNumber = parkingNumber;
        this.stoppable = stoppable;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals an AlarmRecord, even
        // with identical fields.
        if (other == null || AlarmRecord.class != other.getClass()) {
            return false;
        }
        AlarmRecord rhs = (AlarmRecord) other;
        return requestCode == rhs.requestCode
                && secondRequestCode == rhs.secondRequestCode
                && (parkingNumber != null ? parkingNumber.equals(rhs.parkingNumber) : rhs.parkingNumber == null)
                && stoppable == rhs.stoppable;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in with a different multiplier at each step; equal records give equal
        // hashes because these are the same four fields equals compares.
        int hash = requestCode;
        hash = hash * 29 + secondRequestCode;
        hash = hash * 31 + (parkingNumber != null ? parkingNumber.hashCode() : 0);
        hash = hash * 61 + (stoppable ? 1 : 0);
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.requestCode);
        dest.writeInt(this.secondRequestCode);
        dest.writeString(this.parkingNumber);
        // The boolean goes out as a single byte, 1 or 0, and the reading constructor treats any
        // non-zero byte as true.
        dest.writeByte(stoppable ? (byte) 1 : (byte) 0);
    }

    /**
     * Must read in the order writeToParcel wrote: two ints, the string, then the byte; a changed
     * order would silently mix up the values.
     */
    private AlarmRecord(Parcel in) {
        this.requestCode = in.readInt();
        this.secondRequestCode = in.readInt();
        this.parkingNumber = in.readString();
        this.stoppable = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AlarmRecord> CREATOR = new Parcelable.Creator<AlarmRecord>() {
        public AlarmRecord createFromParcel(Parcel source) {
            return new AlarmRecord(source);
        }

        public AlarmRecord[] newArray(int size) {
            return new AlarmRecord[size];
        }
    };
}
