/*
 * Pairs an AlteredParkingResponse with a Vehicle. getOptionalInfo and getParking forward to the
 * response, while vehicle is a public mutable field that callers read and write directly.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.model.Vehicle;

public class ParkingVehicleEvent {

    private final AlteredParkingResponse parkingResponse;
    public Vehicle vehicle;

    public ParkingVehicleEvent(AlteredParkingResponse parkingResponse, Vehicle vehicle) {
        this.parkingResponse = parkingResponse;
        this.vehicle = vehicle;
    }

    public String getOptionalInfo() {
        return parkingResponse.getOptionalInfo();
    }

    public Parking getParking() {
        return parkingResponse.getParking();
    }
}
