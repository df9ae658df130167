/*
 * Wraps a list of Parking objects; getParkings returns the very list reference passed in, so
 * changes to it are shared.
 */
package se.tortenix.smspark.event;

import java.util.List;

import se.tortenix.smspark.api.model.Parking;

public class ParkingListEvent {

    private final List<Parking> parkings;

    public ParkingListEvent(List<Parking> parkings) {
        this.parkings = parkings;
    }

    public List<Parking> getParkings() {
        return parkings;
    }

}
