/*
 * Fixed labels for which element a click landed on.
 */
package se.tortenix.smspark.analytics

sealed class ClickTarget(value: String) : LabeledValue(value) {
    object LaterButton : ClickTarget("Later Button")
    object Other : ClickTarget("Other")
}
