/*
 * Defines the app-facing analytics calls: reset, setting and removing user properties, setting the
 * user id, and logging events.
 */
package se.tortenix.analytics

interface AnalyticsManager {

    fun reset()

    fun removeUserProperty(key : String)

    fun setUserProperty(key: String, value: Any)

    fun logEvent(event: AnalyticsEvent)

    fun setUserId(userId: String)
}
