/*
 * Labels marking a number as the old one or the new one.
 */
package se.tortenix.smspark.analytics

sealed class NumberChange(string: String) : LabeledValue(string) {
    object NumberChangeOld : NumberChange("Old Number")

    object NumberChangeNew : NumberChange("New Number")
}
