package se.tortenix.smspark.event

import android.location.Location
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.model.Vehicle

/**
 * The charging option id and location may be null, but the vehicle and parking time may not.
 */
class ParkingSessionEvent(
        val zoneCode: Int,
        val parkingTime: ParkingTime,
        val paid: Boolean,
        val evcsId: String?,
        val location: Location?,
        val vehicle: Vehicle)
