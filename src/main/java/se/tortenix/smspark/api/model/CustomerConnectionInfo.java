/*
 * Tells whether a customer connection exists through a cellphone and through a registration
 * number, each with its customer name. Gson fills it from the four JSON keys, and it travels
 * between components as a Parcelable.
 */
package se.tortenix.smspark.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Simple class for GSON parsing.
 */
public class CustomerConnectionInfo implements Parcelable {

    @SerializedName("cellphone_customer_connection_name")
    private String mCellCustomerName;

    @SerializedName("cellphone_customer_connection_exists")
    private boolean mCellConnectionExists;

    @SerializedName("regnum_customer_connection_name")
    private String mRegnumCustomerName;

    @SerializedName("regnum_customer_connection_exists")
    private boolean mRegnumConnectionExists;

    public String getCellCustomerName() {
        return mCellCustomerName;
    }

    public String getRegnumCustomerName() {
        return mRegnumCustomerName;
    }

    /**
     * True when either kind of connection exists; the names are not checked, so the flags alone
     * decide.
     */
    public boolean hasCustomerConnection() {
        return mCellConnectionExists || mRegnumConnectionExists;
    }

    public boolean isCellConnectionExists() {
        return mCellConnectionExists;
    }

    public boolean isRegnumConnectionExists() {
        return mRegnumConnectionExists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name then flag for cellphone, then the same for regnum, with each boolean
        // as one byte, 1 or 0; the Parcel constructor must read in this exact order.
        dest.writeString(this.mCellCustomerName);
        dest.writeByte(this.mCellConnectionExists ? (byte) 1 : (byte) 0);
        dest.writeString(this.mRegnumCustomerName);
        dest.writeByte(this.mRegnumConnectionExists ? (byte) 1 : (byte) 0);
    }

    public CustomerConnectionInfo(boolean cellConnectionExists, boolean regnumConnectionExists,
                                  String cellCustomerName, String regnumCustomerName) {
        this.mCellConnectionExists = cellConnectionExists;
        this.mRegnumConnectionExists = regnumConnectionExists;
        this.mCellCustomerName = cellCustomerName;
        this.mRegnumCustomerName = regnumCustomerName;
    }

    /**
     * No-argument constructor, which Gson uses when present; the flags start false and the names
     * null until fields are set.
     */
    public CustomerConnectionInfo() {}

    private CustomerConnectionInfo(Parcel in) {
        this.mCellCustomerName = in.readString();
        // Any non-zero byte reads as true.
        this.mCellConnectionExists = in.readByte() != 0;
        this.mRegnumCustomerName = in.readString();
        this.mRegnumConnectionExists = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CustomerConnectionInfo> CREATOR = new Parcelable.Creator<CustomerConnectionInfo>() {
        public CustomerConnectionInfo createFromParcel(Parcel source) {
            return new CustomerConnectionInfo(source);
        }

        public CustomerConnectionInfo[] newArray(int size) {
            return new CustomerConnectionInfo[size];
        }
    };
}
