/*
 * Turns a name, or separately a key, into another string form.
 */
package se.tortenix.analytics

interface NameFormatter {
    fun format(name: String) : String
    fun formatKey(key: String): String
}
