/*
 * Treats two migration statuses as the same when their stringProperty values are equal, whatever
 * their subtypes; true means no change.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.BiPredicate
import se.tortenix.smspark.api.model.MigrationStatus

internal object MigrationStatusComparator : BiPredicate<MigrationStatus, MigrationStatus> {
    override fun test(t1: MigrationStatus, t2: MigrationStatus): Boolean = t1.stringProperty() == t2.stringProperty()
}
