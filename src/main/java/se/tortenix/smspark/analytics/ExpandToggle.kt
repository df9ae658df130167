/*
 * Expand and collapse toggle labels; same texts as ExpandState, but a separate type.
 */
package se.tortenix.smspark.analytics

sealed class ExpandToggle(string: String) : LabeledValue(string) {
    object ExpandToggleExpand : ExpandToggle("Expand")

    object ExpandToggleCollapse : ExpandToggle("Collapse")
}
