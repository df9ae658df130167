package se.tortenix.smspark.manager.prompt

import io.reactivex.Observable

interface EmailPrompt {

    /**
     * Emits whether the missing-email prompt should be shown right now.
     */
    fun observeShouldPrompt(): Observable<Boolean>

    /**
     * Marks the prompt as visible again.
     */
    fun reset()

    /**
     * Whether a non-blank email is stored. It does not check if the email has been verified.
     */
    fun hasEmail(): Boolean

    fun setEmail(email: String)

    /**
     * Records a "remind me later" tap.
     */
    fun onLaterTapped()

    fun trackAddTapped()

    fun clearPreferences()

}
