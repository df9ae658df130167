/*
 * Reports a failure while handling the migratedZoneTransferToEPButton click through
 * AppUtils.logError, passing the throwable along.
 */
package se.tortenix.smspark.fragment

import se.tortenix.smspark.util.AppUtils

internal object MigratedZoneTransferFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AppUtils.logError("StartParkingFragment", "Click on migratedZoneTransferToEPButton failed", it)
    }
}
