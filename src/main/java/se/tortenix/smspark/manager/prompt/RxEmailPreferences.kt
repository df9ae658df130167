/*
 * Keeps the stored email and the remind-me-later state in a private SharedPreferences file. Values
 * can be read directly or observed through RxSharedPreferences. recordLaterTap raises the count
 * and then writes the timestamp. observeLaterState zips the count and timestamp streams into
 * (timestamp, count) pairs. hasEmail and laterTapCount read the same keys straight from
 * SharedPreferences.
 */
package se.tortenix.smspark.manager.prompt

import android.content.Context
import android.content.SharedPreferences
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import kotlin.Pair

internal class RxEmailPreferences(context: Context,
                                  preferencesName: String = "PREFERENCES_EMAIL_MISSING"
) : EmailPreferences {

    /**
     * MODE_PRIVATE keeps this file readable only by the calling app.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    private val rxPreferences = RxSharedPreferences.create(preferences)

    /**
     * The default "" means observeEmail emits an empty string when no email is stored.
     */
    private val emailPreference: Preference<String> = rxPreferences.getString(
            "account_email",
            ""
    )
    private val laterTapTimestampPreference: Preference<Long> = rxPreferences.getLong(
            "missing_email_later_timestamp",
            0
    )
    private val laterTapCountPreference: Preference<Int> = rxPreferences.getInteger(
            "missing_email_later_count",
            0
    )

    /**
     * Builds on laterTapCount, so with nothing stored the first tap writes 1.
     */
    private fun incrementLaterTapCount() {
        laterTapCountPreference.set(laterTapCount() + 1)
    }

    private fun setLaterTapTimestamp(timestamp: Long) {
        laterTapTimestampPreference.set(timestamp)
    }

    private fun laterTapCountObservable(): Observable<Int> = laterTapCountPreference.asObservable()

    private fun laterTapTimestampObservable(): Observable<Long> = laterTapTimestampPreference.asObservable()

    /**
     * A null default means a missing key and a blank value both give false.
     */
    override fun hasEmail() = !preferences.getString("account_email", null).isNullOrBlank()

    /**
     * Same key and default 0 as laterTapCountPreference.
     */
    override fun laterTapCount() = preferences.getInt("missing_email_later_count", 0)

    override fun setEmail(email: String) = emailPreference.set(email)

    override fun observeEmail(): Observable<String> = emailPreference.asObservable()

    /**
     * After clearing, reads fall back to the defaults: empty email, count 0, timestamp 0.
     */
    override fun clear() = rxPreferences.clear()

    /**
     * zip pairs the n-th count emission with the n-th timestamp emission, starting with the values
     * stored when subscribed.
     */
    override fun observeLaterState(): Observable<Pair<Long, Int>> = Observables.zip(
            laterTapCountObservable(),
            laterTapTimestampObservable()
    ) { tapCount, timestamp ->
        Pair(timestamp, tapCount)
    }

    override fun recordLaterTap(timestamp: Long) {
        incrementLaterTapCount()
        setLaterTapTimestamp(timestamp)
    }

}
