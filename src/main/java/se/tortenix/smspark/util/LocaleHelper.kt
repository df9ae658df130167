/*
 * Gets the primary locale of the given resources, from the locale list on API 24 and up, else the
 * legacy field.
 */
package se.tortenix.smspark.util

import android.content.res.Resources
import android.os.Build
import java.util.Locale

object LocaleHelper {
    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale
    }
}
