/*
 * Wraps an AlteredParkingResponse in a final field. getOptionalInfo and getParking forward to it,
 * so a null response makes them throw. The event travels through a Parcel: writeToParcel writes
 * the response, and CREATOR rebuilds the event from the Parcel constructor.
 */
package se.tortenix.smspark.event;

import android.os.Parcel;
import android.os.Parcelable;

import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.Parking;

public class ParkingResponseEvent implements Parcelable {

    private final AlteredParkingResponse response;

    public ParkingResponseEvent(AlteredParkingResponse response) {
        this.response = response;
    }

    public String getOptionalInfo() {
        return response.getOptionalInfo();
    }

    public Parking getParking() {
        return response.getParking();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.response, flags);
    }

    /**
     * The framework finds this field by its exact name and modifiers, so it must stay public
     * static final.
     */
    public static final Creator<ParkingResponseEvent> CREATOR = new Creator<ParkingResponseEvent>() {
        @Override
        public ParkingResponseEvent createFromParcel(Parcel source) {
            return new ParkingResponseEvent(source);
        }

        @Override
        public ParkingResponseEvent[] newArray(int size) {
            return new ParkingResponseEvent[size];
        }
    };

    protected ParkingResponseEvent(Parcel in) {
        // Must read exactly what writeToParcel wrote, in the same order, or the rebuilt event gets
        // the wrong data.
        this.response = in.readParcelable(AlteredParkingResponse.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
