/*
 * Two labels, a tab toggle and a preview state, each given through toString.
 */
package se.tortenix.smspark.analytics

sealed class PreviewToggle(string: String) : LabeledValue(string) {
    object TabToggle : PreviewToggle("Tab toggle")

    object PreviewState : PreviewToggle("Preview")
}
