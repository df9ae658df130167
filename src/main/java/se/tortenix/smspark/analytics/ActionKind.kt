/*
 * Closed set of add, edit and delete action labels; toString returns each label's text.
 */
package se.tortenix.smspark.analytics

sealed class ActionKind(string: String) : LabeledValue(string) {
    object ActionAdd : ActionKind("Add")

    object ActionEdit : ActionKind("Edit")

    object ActionDelete : ActionKind("Delete")
}
