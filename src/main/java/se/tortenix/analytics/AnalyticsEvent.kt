/*
 * Describes one analytics event: its name, its attribute values and which providers should receive
 * it.
 */
package se.tortenix.analytics

interface AnalyticsEvent {
    val name : String
    val attributes : Map<String, Any?>
    val providerNames : List<String>
}
