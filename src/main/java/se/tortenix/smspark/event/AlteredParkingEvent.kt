/*
 * Carries an altered parking response as a single event payload.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.AlteredParkingResponse

class AlteredParkingEvent(val response: AlteredParkingResponse)
