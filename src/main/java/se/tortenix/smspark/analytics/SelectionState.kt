/*
 * Selected or empty state labels; same texts as ItemSelection, but a distinct type.
 */
package se.tortenix.smspark.analytics

sealed class SelectionState(string: String) : LabeledValue(string) {
    object SelectionSelected : SelectionState("Selected")

    object SelectionEmpty : SelectionState("Empty")
}
