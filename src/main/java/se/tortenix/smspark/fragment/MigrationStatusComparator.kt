package se.tortenix.smspark.fragment

import io.reactivex.functions.BiPredicate
import se.tortenix.smspark.api.model.MigrationStatus

/**
 * Compares by stringProperty() alone, not by subtype or equals().
 */
internal object MigrationStatusComparator : BiPredicate<MigrationStatus, MigrationStatus> {
    override fun test(p1: MigrationStatus, p2: MigrationStatus): Boolean = p1.stringProperty() == p2.stringProperty()
}
