/*
 * Runs a block and silently discards any Exception it throws; Errors still propagate.
 */
package se.tortenix.smspark.util

object SafeRunner {
    fun runSafely(f: () -> Unit) {
        try {
            f()
        } catch (ignored: Exception) {
        }
    }
}
