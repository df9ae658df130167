/*
 * Passes a pair only when its zone state is a selected, migrated zone and its migration status is
 * NotStarted.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Predicate
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.model.ZoneState

internal object NotStartedMigrationFilter : Predicate<Pair<ZoneState, MigrationStatus>> {
    override fun test(it: Pair<ZoneState, MigrationStatus>): Boolean {
        // A non-selected state gives null through the safe cast, and the elvis turns that into
        // false.
        val isZoneMigrated = (it.first as? ZoneState.Selected)?.zone?.isMigrated ?: false
        return isZoneMigrated && it.second is MigrationStatus.NotStarted
    }
}
