/*
 * Logs a fixed debug message when fetching migration texts fails, without the throwable's details.
 */
package se.tortenix.smspark.fragment

import se.tortenix.smspark.util.AppUtils

internal object MigrationTextsFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AppUtils.logDebug("StartParkingFragment", "Fetch of migration texts failed.")
    }
}
