/*
 * Wraps a single non-null Parking object as the event payload.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

class ParkingChangedEvent(val parking: Parking)
