/*
 * Reports a failure while handling the migratedZoneOpenZoneInEPButton click through
 * AppUtils.logError, passing the throwable along.
 */
package se.tortenix.smspark.fragment

import se.tortenix.smspark.util.AppUtils

internal object MigratedZoneOpenFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AppUtils.logError("StartParkingFragment", "Click on migratedZoneOpenZoneInEPButton failed", it)
    }
}
