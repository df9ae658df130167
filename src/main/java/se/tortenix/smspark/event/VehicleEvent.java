/*
 * Holds one Vehicle in a final field and returns it through getVehicle.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.model.Vehicle;

public class VehicleEvent {

    private final Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
