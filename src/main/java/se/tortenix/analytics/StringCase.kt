/*
 * Upper-cases only a lowercase first character, using the given locale: "abc" becomes "Abc", while
 * "", "Abc" and "1ab" come back unchanged.
 */
package se.tortenix.analytics

import java.util.Locale

fun String.capitalize(locale: Locale) =
        if (length > 0 && Character.isLowerCase(this[0]))
            substring(0, 1).uppercase(locale) + substring(1)
        else
            this
