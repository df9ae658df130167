/*
 * Wraps a single non-null Zone as the payload of this event.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Zone

class ZoneEvent(val zone: Zone)
