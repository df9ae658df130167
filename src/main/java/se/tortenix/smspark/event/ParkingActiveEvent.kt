/*
 * Pairs one non-null Parking with a flag named active.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

class ParkingActiveEvent(val parking: Parking, val active: Boolean)
