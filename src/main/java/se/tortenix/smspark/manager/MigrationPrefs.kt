/*
 * Stores the migration confirmation flag and can wipe its stored values.
 */
package se.tortenix.smspark.manager

interface MigrationPrefs {
    fun shouldShowConfirmation(): Boolean
    fun setShouldShowConfirmation(shouldShow: Boolean)
    fun clear()
}
