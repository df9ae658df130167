/*
 * Yields true only for a selected zone that is migrated; every other zone state maps to false.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Function
import se.tortenix.smspark.model.ZoneState

internal object IsMigratedMapper : Function<ZoneState, Boolean> {
    override fun apply(it: ZoneState): Boolean = it is ZoneState.Selected && it.zone.isMigrated
}
