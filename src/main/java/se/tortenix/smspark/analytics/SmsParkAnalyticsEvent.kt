package se.tortenix.smspark.analytics

import se.tortenix.analytics.AnalyticsEvent

data class SmsParkAnalyticsEvent(
    override val name: String,
    private val properties: Map<String, Any>,
    private val providers: List<String>
) : AnalyticsEvent {

    /**
     * Returns the properties and provider names given to the constructor.
     */
    override fun getAttributes(): Map<String, Any> = properties
    override fun getProviderNames(): List<String> = providers
}
