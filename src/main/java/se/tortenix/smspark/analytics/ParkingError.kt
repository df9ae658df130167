/*
 * Labels for parking failures: fixed texts for a missing vehicle, zone, charging outlet, long-term
 * duration, end time or connection, and for active-parking limits.
 */
package se.tortenix.smspark.analytics

sealed class ParkingError(string: String) : LabeledValue(string) {
    object ParkingNoVehicle: ParkingError("No Vehicle") 

    object ParkingNoZone: ParkingError("No Zone")

    object ParkingNoChargingOutlet: ParkingError("No Charging Outlet")

    object ParkingNoLongTermDuration: ParkingError("No Long Term Duration")

    object ParkingNoEndTime: ParkingError("No End Time")

    object ParkingNoInternet: ParkingError("No Internet Connection")

    object ParkingAlreadyActive : ParkingError("Already Has Active Parking")

    object ParkingMaxActive : ParkingError("Max Active Parkings")

    /**
     * Unlike the singletons, this variant carries server-supplied text as its label, so toString
     * returns that message verbatim.
     */
    class ParkingServerMessage(serverMessage: String): ParkingError(serverMessage)
}
