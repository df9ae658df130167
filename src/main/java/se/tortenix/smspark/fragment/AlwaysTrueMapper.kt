/*
 * Turns every zone-state and migration-status pair into true, discarding both values, so any
 * emission becomes a plain true signal.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Function
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.model.ZoneState

internal object AlwaysTrueMapper : Function<Pair<ZoneState, MigrationStatus>, Boolean> {
    override fun apply(it: Pair<ZoneState, MigrationStatus>): Boolean = true
}
