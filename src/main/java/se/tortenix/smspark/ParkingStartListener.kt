package se.tortenix.smspark

/**
 * Interface to implement to dispatch the view on start
 *
 * @see [ParkingActivityLauncher]
 */
interface ParkingStartListener {
    fun onParkingDetails(parkingNumber: String?)
    fun onOngoingParkings()
    /**
     * When called from ParkingActivityLauncher, zoneCode is never 0 and origin may be null.
     */
    fun onStartParkingInZone(zoneCode: Int, origin: String?)
}
