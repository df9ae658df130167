package se.tortenix.smspark.event

import android.location.Location
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.model.Vehicle

/**
 * The parking number and location may be null, but the vehicle and parking time may not.
 */
class ParkingSessionEvent(
        val sessionId: Int,
        val parkingTime: ParkingTime,
        val paid: Boolean,
        val parkingNumber: String?,
        val location: Location?,
        val vehicle: Vehicle)
