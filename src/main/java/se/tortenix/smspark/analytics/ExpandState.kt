/*
 * Expand and collapse labels for analytics, each printed through LabeledValue's toString.
 */
package se.tortenix.smspark.analytics

sealed class ExpandState(string: String) : LabeledValue(string) {
    object ExpandStateExpand : ExpandState("Expand")

    object ExpandStateCollapse : ExpandState("Collapse")
}
