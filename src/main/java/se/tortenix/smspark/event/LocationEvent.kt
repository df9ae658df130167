package se.tortenix.smspark.event

/**
 * A map position that was broadcast, with the distance in meters around it that it covers.
 */
class LocationEvent(val lat: Double, val lng: Double, val distance: Int)
