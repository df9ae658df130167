/*
 * Wraps one non-null ZoneRestriction as the payload of this event.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.ZoneRestriction

class ZoneRestrictionEvent2(val zoneRestriction: ZoneRestriction)
