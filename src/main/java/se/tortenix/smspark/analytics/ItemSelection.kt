/*
 * Labels for whether an item is selected or empty, given through toString.
 */
package se.tortenix.smspark.analytics

sealed class ItemSelection(string: String) : LabeledValue(string) {
    object ItemSelected : ItemSelection("Selected")

    object ItemEmpty : ItemSelection("Empty")
}
