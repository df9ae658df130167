/*
 * Carries one non-null Parking object under the field named response.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

class ExtendedParkingEvent(val response: Parking)
