/*
 * Pairs a list of zones with a flag named active.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Zone

class ZonesEvent(val zones: List<Zone>, val active: Boolean)
