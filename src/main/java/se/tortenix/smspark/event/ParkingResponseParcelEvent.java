/*
 * Holds an AlteredParkingResponse in a reassignable field and exposes its optional info and
 * Parking. A null response makes both getters throw. writeToParcel stores the response as one
 * parcelable, the CREATOR field hands parcels to the protected constructor, and that constructor
 * reads the value back.
 */
package se.tortenix.smspark.event;

import android.os.Parcel;
import android.os.Parcelable;

import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.Parking;

public class ParkingResponseParcelEvent implements Parcelable {

    private AlteredParkingResponse response;

    public ParkingResponseParcelEvent(AlteredParkingResponse response) {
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
     * Unparcelling fails unless this static field exists with exactly this name.
     */
    public static final Parcelable.Creator<ParkingResponseParcelEvent> CREATOR = new Creator<ParkingResponseParcelEvent>() {
        @Override
        public ParkingResponseParcelEvent createFromParcel(Parcel source) {
            return new ParkingResponseParcelEvent(source);
        }

        @Override
        public ParkingResponseParcelEvent[] newArray(int size) {
            return new ParkingResponseParcelEvent[size];
        }
    };

    protected ParkingResponseParcelEvent(Parcel in) {
        // Mirrors the one writeParcelable call; both sides must change together.
        this.response = in.readParcelable(AlteredParkingResponse.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
