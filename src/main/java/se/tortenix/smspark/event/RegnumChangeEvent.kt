package se.tortenix.smspark.event

/**
 * Asks to move the parking with this number to another vehicle.
 */
class RegnumChangeEvent(val parkingNumber: String, val regnum: String)
