/*
 * Defines one analytics backend, identified by providerName. Unlike the manager interface, its
 * setUserId accepts a null id.
 */
package se.tortenix.analytics

interface AnalyticsProvider {

    val providerName: String

    fun reset()

    fun removeUserProperty(property: String)

    fun setUserProperty(property: String, value: Any)

    fun logEvent(event: AnalyticsEvent)

    fun setUserId(userId: String?)
}
