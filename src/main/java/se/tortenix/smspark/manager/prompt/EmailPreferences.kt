package se.tortenix.smspark.manager.prompt

import io.reactivex.Observable
import kotlin.Pair

interface EmailPreferences {

    /**
     * Whether a non-blank email address is stored.
     * It does not check if the email has been verified.
     */
    fun hasEmail(): Boolean

    /**
     * Number of times the user has tapped the "remind me later action"
     */
    fun laterTapCount(): Int

    fun setEmail(email: String)

    fun observeEmail(): Observable<String>

    /**
     * Clear all data in the preferences.
     */
    fun clear()

    /**
     * Pair of (last later-tap timestamp, later-tap count).
     */
    fun observeLaterState(): Observable<Pair<Long, Int>>

    /**
     * Increments the later-tap count and stores the timestamp, which callers pass in epoch
     * seconds.
     */
    fun recordLaterTap(timestamp: Long)

}
