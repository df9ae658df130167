/*
 * Carries the Parking passed to its constructor in a final field and returns it as given.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.Parking;

public class TerminateParkingEvent {

    private final Parking parking;

    public TerminateParkingEvent(Parking parking) {
        this.parking = parking;
    }

    public Parking getParking() {
        return parking;
    }
}
