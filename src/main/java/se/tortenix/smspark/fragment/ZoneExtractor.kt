/*
 * Unwraps the zone from a selected zone state. Any other state fails the hard cast with
 * ClassCastException, so only selected states may reach it.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Function
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.model.ZoneState

internal object ZoneExtractor : Function<ZoneState, Zone> {
    override fun apply(it: ZoneState): Zone = (it as ZoneState.Selected).zone
}
