/*
 * Pairs an altered parking response with a flag named active.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.AlteredParkingResponse

class AlteredParkingFlagEvent(val response: AlteredParkingResponse, val active: Boolean)
