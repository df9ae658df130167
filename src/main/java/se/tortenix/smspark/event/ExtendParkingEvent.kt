package se.tortenix.smspark.event

/**
 * Asks to move the stop time of the parking with this number; timeValue is the new stop time in
 * epoch seconds.
 */
class ExtendParkingEvent(val parkingNumber: String, val timeValue: Int)
