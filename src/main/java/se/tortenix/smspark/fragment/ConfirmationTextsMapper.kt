/*
 * Keeps only the confirmation texts from a texts-and-status pair and drops the migration status,
 * returning the pair's first element as it is.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Function
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmationTexts

internal object ConfirmationTextsMapper : Function<Pair<MigrationConfirmationTexts, MigrationStatus>, MigrationConfirmationTexts> {
    override fun apply(it: Pair<MigrationConfirmationTexts, MigrationStatus>): MigrationConfirmationTexts = it.first
}
