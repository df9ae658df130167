/*
 * Backs MigrationPrefs with a private SharedPreferences file, named PREFERENCES_EP_MIGRATION by
 * default. Writes use apply(), so they are saved in the background without a result, and the flag
 * reads false until it is set.
 */
package se.tortenix.smspark.manager

import android.content.Context

class SharedPrefsMigrationPrefs(
    context: Context,
    preferencesName: String = "PREFERENCES_EP_MIGRATION"
): MigrationPrefs {

    private val preferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun shouldShowConfirmation(): Boolean =
        preferences.getBoolean("should_show_confirmation", false)

    override fun setShouldShowConfirmation(shouldShow: Boolean) {
        preferences.edit().apply {
            putBoolean("should_show_confirmation", shouldShow)
            apply()
        }
    }

    override fun clear() {
        preferences.edit().apply {
            // Removes every key in this preferences file, not only the confirmation flag.
            clear()
            apply()
        }
    }

}
