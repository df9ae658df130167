/*
 * Carries one non-null Parking under the field named updatedParking.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Parking

class UpdatedParkingEvent(val updatedParking: Parking)
