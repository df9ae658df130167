/*
 * Carries an altered parking response under the field terminatedResponse.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.AlteredParkingResponse

class TerminatedParkingEvent(val terminatedResponse: AlteredParkingResponse)
