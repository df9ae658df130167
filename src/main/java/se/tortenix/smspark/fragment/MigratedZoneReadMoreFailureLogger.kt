/*
 * Reports a failure while handling the migratedZoneReadMoreButton click through AppUtils.logError,
 * passing the throwable along.
 */
package se.tortenix.smspark.fragment

import se.tortenix.smspark.util.AppUtils

internal object MigratedZoneReadMoreFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AppUtils.logError("StartParkingFragment", "Click on migratedZoneReadMoreButton failed", it)
    }
}
