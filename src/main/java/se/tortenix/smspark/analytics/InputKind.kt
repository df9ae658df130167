/*
 * Labels telling whether input came from a button or a pen.
 */
package se.tortenix.smspark.analytics

sealed class InputKind(string: String) : LabeledValue(string) {
    object InputKindButton : InputKind("Button")

    object InputKindPen : InputKind("Pen")
}
