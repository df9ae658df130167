/*
 * Passes only zones flagged as migrated and drops unmigrated ones from the stream.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Predicate
import se.tortenix.smspark.api.model.Zone

internal object MigratedZoneFilter : Predicate<Zone> {
    override fun test(it: Zone): Boolean = it.isMigrated
}
