/*
 * Labels for PIN migration failures: expired PIN, migration API error, or an unknown catch-all.
 */
package se.tortenix.smspark.analytics

sealed class PinMigrationError(string: String) : LabeledValue(string) {
    object PinMigrationExpired : PinMigrationError("Expired Pin")

    object PinMigrationApiError : PinMigrationError("Migration API Error")

    object PinMigrationUnknown : PinMigrationError("Unknown")
}
