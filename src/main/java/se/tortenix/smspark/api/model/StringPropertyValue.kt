/*
 * Keeps a fixed string given by subclasses, read back through stringProperty().
 */
package se.tortenix.smspark.api.model

open class StringPropertyValue(private val value: String) {
    fun stringProperty(): String {
        return value
    }
}
