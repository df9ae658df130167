/*
 * Keeps the identifiers-set flag in a private SharedPreferences file, which uses an
 * analytics-specific name by default. A missing flag reads as false.
 */
package se.tortenix.smspark.analytics

import android.content.Context
import androidx.core.content.edit

class SharedPreferencesStore(
    context: Context,
    preferencesName: String = "PREFERENCES_EP_ANALYTICS"
) : PreferencesStore {

    companion object {
        private const val PREF_IS_IDENTIFIERS_SET: String = "is_identifiers_set"
    }

    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * The edit extension applies asynchronously by default, so the write is not awaited.
     */
    override fun setIdentifiersSet(identifiersSet: Boolean) {
        preferences.edit {
            putBoolean(PREF_IS_IDENTIFIERS_SET, identifiersSet)
        }
    }

    override fun isIdentifiersSet(): Boolean =
        preferences.getBoolean(PREF_IS_IDENTIFIERS_SET, false)

    /**
     * Wipes every key in this preferences file, not just the flag.
     */
    override fun clear() {
        preferences.edit {
            clear()
        }
    }
}
