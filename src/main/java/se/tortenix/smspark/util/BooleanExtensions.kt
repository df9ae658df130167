/*
 * Adds a Boolean-to-Int conversion that maps true to 1 and false to 0.
 */
package se.tortenix.smspark.util

fun Boolean.toInt() = if (this) 1 else 0
