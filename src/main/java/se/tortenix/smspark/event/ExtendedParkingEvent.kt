package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

/**
 * The response cannot be null.
 */
class ParkingResponseEvent2(val response: Parking)
