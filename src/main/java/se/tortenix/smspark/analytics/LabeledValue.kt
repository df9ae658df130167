/*
 * Base for every label type here: wraps a string that toString returns unchanged.
 */
package se.tortenix.smspark.analytics

open class LabeledValue(private val value: String) {
    override fun toString(): String {
        return value
    }
}
