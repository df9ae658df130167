/*
 * Holds one Parking, set once in the constructor and returned unchanged by getParking.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.Parking;

public class SelectedParkingEvent {

    private final Parking parking;

    public SelectedParkingEvent(Parking parking) {
        this.parking = parking;
    }

    public Parking getParking() {
        return parking;
    }

}
