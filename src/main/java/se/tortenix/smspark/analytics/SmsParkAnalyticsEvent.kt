/*
 * Wraps a name, an attribute map and the target provider names as an AnalyticsEvent. The two
 * getters return the constructor values as passed.
 */
package se.tortenix.smspark.analytics

import se.tortenix.analytics.AnalyticsEvent

data class SmsParkAnalyticsEvent(
    override val name: String,
    private val properties: Map<String, Any?>,
    private val providers: List<String>
) : AnalyticsEvent {

    override val attributes: Map<String, Any?> get() = properties
    override val providerNames: List<String> get() = providers
}
