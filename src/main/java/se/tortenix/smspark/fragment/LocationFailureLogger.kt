/*
 * Logs a failed location lookup at debug level, including the throwable's stack trace.
 */
package se.tortenix.smspark.fragment

import android.util.Log

internal object LocationFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.d("StartParkingFragment", "Failed to get location", it)
    }
}
