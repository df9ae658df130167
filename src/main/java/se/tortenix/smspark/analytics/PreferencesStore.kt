/*
 * Storage contract for the once-only identify flag that EasyParkAnalyticsManager reads, sets and
 * clears.
 */
package se.tortenix.smspark.analytics

interface PreferencesStore {
    fun setIdentifiersSet(identifiersSet: Boolean)
    fun isIdentifiersSet(): Boolean
    fun clear()
}
