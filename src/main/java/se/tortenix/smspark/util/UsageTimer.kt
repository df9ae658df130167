/*
 * Tracks active-use time in whole seconds through one shared instance. Calls to start() and stop()
 * are counted, so the timer runs while any start is unmatched and adds the elapsed span to its
 * total when the count returns to zero.
 */
package se.tortenix.smspark.util

class UsageTimer private constructor() {

    interface Clock {
        fun currentSeconds(): Long
    }

    companion object {

        private val IDLE_TIMEOUT_SECONDS = 10L

        private var instance = UsageTimer()

        private var clock: Clock = object : Clock {
            // nanoTime is monotonic, so wall-clock changes do not distort durations, and integer
            // division truncates to whole seconds.
            override fun currentSeconds(): Long = System.nanoTime() / 1000000000
        }

        private val clockSeconds get() = clock.currentSeconds()

        fun getInstance(): UsageTimer {
            return instance
        }
    }

    /**
     * MIN_VALUE makes the first start reset, since MIN_VALUE + 10 stays below any clock reading.
     */
    private var startSeconds = Long.MIN_VALUE

    private var accumulatedSeconds = 0L

    private var activeCount = 0

    // Starts a new measurement when the timer was idle longer than the timeout
    private fun resetIfExpired() {
        // For example, after a stop at 100, a start at 105 keeps the total (110 < 105 is false),
        // while a start at 111 resets it.
        if (startSeconds + IDLE_TIMEOUT_SECONDS < clockSeconds) {
            accumulatedSeconds = 0
        }
        startSeconds = clockSeconds
    }

    private fun accumulateElapsed() {
        accumulatedSeconds += clockSeconds - startSeconds
        startSeconds = clockSeconds
    }

    // While stopped, the time since the stop is not usage.
    val elapsedSeconds: Long
        get() = if (isRunning) Math.max(0, accumulatedSeconds + clockSeconds - startSeconds) else accumulatedSeconds


    val isRunning: Boolean
        get() = this.activeCount > 0

    fun stop() {
        this.activeCount -= 1
        if (!isRunning) {
            accumulateElapsed()
        }
    }

    fun start() {
        if (!isRunning) {
            resetIfExpired()
        }
        this.activeCount += 1
    }
}
