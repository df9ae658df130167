/*
 * Logs at error level, with stack trace, when handling the select-zone click fails.
 */
package se.tortenix.smspark.fragment

import android.util.Log

internal object ZoneSelectFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e("StartParkingFragment", "Click select zone failed", it)
    }
}
