/*
 * Carries the server's reply after a parking is changed: the message from SimpleMessageResponse
 * plus the updated Parking and optional extra text. Gson fills these from the "parking" and
 * "optional_info" keys, and the object travels between components as a Parcelable.
 */
package se.tortenix.smspark.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Simple message holder for an altered parking.
 */
public class AlteredParkingResponse extends SimpleMessageResponse implements Parcelable {

    @SerializedName("parking")
    private Parking mParking;

    @SerializedName("optional_info")
    private String mOptionalInfo;

    public String getOptionalInfo() {
        return mOptionalInfo;
    }

    public Parking getParking() {
        return mParking;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first; the Parcel constructor calls super(in) first and then reads
        // the parking and the string in this same order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mParking, 0);
        dest.writeString(this.mOptionalInfo);
    }

    public AlteredParkingResponse(String message, String optionalInfo, Parking parking) {
        super(message);
        this.mParking = parking;
        this.mOptionalInfo = optionalInfo;
    }

    private AlteredParkingResponse(Parcel in) {
        super(in);
        // Uses Parking's class loader so the nested Parcelable's class can be resolved when
        // reading.
        this.mParking = in.readParcelable(Parking.class.getClassLoader());
        this.mOptionalInfo = in.readString();
    }

    public static final Parcelable.Creator<AlteredParkingResponse> CREATOR = new Parcelable.Creator<AlteredParkingResponse>() {
        public AlteredParkingResponse createFromParcel(Parcel source) {
            return new AlteredParkingResponse(source);
        }

        public AlteredParkingResponse[] newArray(int size) {
            return new AlteredParkingResponse[size];
        }
    };
}
