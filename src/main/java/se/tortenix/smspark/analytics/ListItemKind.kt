/*
 * Labels naming where a list item appears: the nearby or recent list, a search result, a map item
 * or map details; toString gives the text.
 */
package se.tortenix.smspark.analytics

sealed class ListItemKind(string: String) : LabeledValue(string) {
    object ListItemNearby : ListItemKind("Nearby List")

    object ListItemRecent : ListItemKind("Recent List")

    object ListItemSearchResult : ListItemKind("Search Result")

    object ListItemMapItem : ListItemKind("Map Item")

    object ListItemMapDetails : ListItemKind("Map Details")
}
