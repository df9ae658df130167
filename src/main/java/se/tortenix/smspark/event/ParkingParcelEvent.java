/*
 * Wraps one Parking so it can cross a Parcel: writeToParcel writes it with a single
 * writeParcelable call, and CREATOR rebuilds the event through the protected Parcel constructor.
 */
package se.tortenix.smspark.event;

import android.os.Parcel;
import android.os.Parcelable;

import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.Parking;

public class ParkingParcelEvent implements Parcelable {

    private Parking parking;

    public ParkingParcelEvent(Parking p) {
        this.parking = p;
    }

    public Parking getParking() {
        return parking;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.parking, flags);
    }

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public static
     * final and named CREATOR.
     */
    public static final Creator<ParkingParcelEvent> CREATOR = new Creator<ParkingParcelEvent>() {
        @Override
        public ParkingParcelEvent createFromParcel(Parcel source) {
            return new ParkingParcelEvent(source);
        }

        @Override
        public ParkingParcelEvent[] newArray(int size) {
            return new ParkingParcelEvent[size];
        }
    };

    protected ParkingParcelEvent(Parcel in) {
        // Reads the single value that writeToParcel wrote, using the AlteredParkingResponse class
        // loader.
        this.parking = in.readParcelable(AlteredParkingResponse.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }
}
