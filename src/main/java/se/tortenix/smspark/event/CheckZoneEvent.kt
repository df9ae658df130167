package se.tortenix.smspark.event

/**
 * Asks for the zone's time rules for a parking of parkingTimeMinutes. A startTime of 0 checks from
 * now; a later start is sent only when above 0.
 */
class CheckZoneEvent(val zoneCode: Int, val parkingTimeMinutes: Int, val startTime: Int = 0)
