/*
 * Labels telling whether content is shown as a list or a map.
 */
package se.tortenix.smspark.analytics

sealed class ListKind(string: String) : LabeledValue(string) {
    object ListKindList : ListKind("List")

    object ListKindMap : ListKind("Map")
}
