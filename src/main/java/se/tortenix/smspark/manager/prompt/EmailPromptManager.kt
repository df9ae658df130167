/*
 * Decides whether to ask the user for a missing email address and records their answers to that
 * prompt. observeShouldPrompt combines a visibility subject with the stored email and the
 * later-tap state from EmailPreferences. onLaterTapped logs the tap and stores a timestamp in
 * seconds, which isExpired reads back to hold the prompt off for five days.
 */
package se.tortenix.smspark.manager.prompt

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import org.joda.time.DateTime
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.AnalyticsEvents

class EmailPromptManager(private val alertPreferences: EmailPreferences,
                         private val analyticsManager: AnalyticsManager,
                         private val eventFactory: AnalyticsEvents
) : EmailPrompt {

    /**
     * Starts with true, so combineLatest has a first value from this source right away.
     */
    private val promptVisible: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)
    private val emailObservable = alertPreferences.observeEmail()
    private val missingEmailStateObservable = alertPreferences.observeLaterState()

    override fun hasEmail(): Boolean = alertPreferences.hasEmail()

    /**
     * Emitting again makes observeShouldPrompt recompute once its other sources have emitted,
     * which checks expiry against the current time.
     */
    override fun reset() {
        promptVisible.onNext(true)
    }

    override fun setEmail(email: String) = alertPreferences.setEmail(email)

    override fun trackAddTapped() = analyticsManager.logEvent(eventFactory.emailMissingAddTapped())

    override fun onLaterTapped() {
        // The stored count is read before recordLaterTap raises it, so adding one logs the count
        // after this tap: the first tap logs 1.
        val numberOfTapsNow = alertPreferences.laterTapCount() + 1
        analyticsManager.logEvent(eventFactory.emailMissingLaterTapped(numberOfTapsNow))
        val newTimestamp = DateTime.now()
        // Stored in whole seconds; isExpired multiplies by 1000 to get milliseconds back, so the
        // part below one second is lost.
        alertPreferences.recordLaterTap(newTimestamp.millis / 1000)
    }

    override fun observeShouldPrompt(): Observable<Boolean> = Observables.combineLatest(
            promptVisible,
            emailObservable,
            missingEmailStateObservable
    ) { visibleState, email, tapCountWithTimestamp ->
        val (timestamp, tapCount) = tapCountWithTimestamp
        // Prompts only with a blank email, fewer than 5 later taps and more than five days since
        // the last tap; with the default timestamp 0, expiry falls in 1970, so a user who never
        // tapped is prompted.
        email.isBlank() && tapCount < 5 && isExpired(timestamp)
    }

    override fun clearPreferences() = alertPreferences.clear()

    /**
     * Example: a tap at t seconds gives expiresAt t + 432000 s, and the result is true only once
     * now is strictly after that instant.
     */
    private fun isExpired(timestamp: Long): Boolean {
        val shownAtTime = DateTime(timestamp * 1000)
        // 5 days in seconds
        val expiresAt = shownAtTime.plusSeconds(432000)
        val now = DateTime.now()
        return now.isAfter(expiresAt)
    }

}
