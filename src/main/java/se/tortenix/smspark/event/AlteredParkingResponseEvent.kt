/*
 * Wraps an altered parking response under the field alteredParkingResponse.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.AlteredParkingResponse

class AlteredParkingResponseEvent(val alteredParkingResponse: AlteredParkingResponse)
