/*
 * Plain wrapper around one non-null Parking object for event delivery.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

class ParkingEvent(val parking: Parking)
