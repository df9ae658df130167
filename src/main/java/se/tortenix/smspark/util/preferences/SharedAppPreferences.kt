/*
 * Persists login, parking and display settings in one private SharedPreferences file, with one key
 * per property. A process-wide instance is created by initialize, which must run before
 * requireInstance; later initialize calls keep the first instance. Getters fall back to defaults
 * when a key is absent: an empty string, 0, false or, for a few display flags, true. Every setter
 * writes through apply, so the new value can be read at once while the disk write finishes in the
 * background.
 */
package se.tortenix.smspark.util.preferences

import android.content.Context
import android.content.SharedPreferences

import se.tortenix.smspark.api.model.CustomerConnectionInfo

class SharedAppPreferences(context: Context) : AppPreferences {

    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("sms_park_start_parking_settings", Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Held only in memory; it stays null until initialize runs.
         */
        private var instance: SharedAppPreferences? = null

        @Synchronized
        fun initialize(context: Context) {
            // Only the first context is used; later calls are ignored, even with another context.
            if (instance == null) {
                instance = SharedAppPreferences(context)
            }
        }

        @Synchronized
        fun requireInstance(): SharedAppPreferences {
            // Throws instead of creating an instance, since no context is available here.
            return instance ?: throw IllegalStateException(SharedAppPreferences::class.java.simpleName +
                    " is not initialized, call " + "initializeInstance(..) method first.")
        }
    }

    /**
     * getString's result is typed nullable, so the elvis keeps the declared non-null type.
     */
    override var appCode: String
        get() = preferences.getString("sms_park_app_code", "") ?: ""
        set(value) = preferences.edit().putString("sms_park_app_code", value).apply()

    override var userEmc: String
        get() = preferences.getString("sms_park_user_emc", "") ?: ""
        set(value) = preferences.edit().putString("sms_park_user_emc", value).apply()

    var currentLoginState: String
        get() = preferences.getString("sms_park_current_login_state", "") ?: ""
        set(value) = preferences.edit().putString("sms_park_current_login_state", value).apply()

    /**
     * Writing null removes the key, and the getter then returns null again.
     */
    override var debugUrl: String?
        get() = preferences.getString("sms_park_debug_url", null)
        set(value) = preferences.edit().putString("sms_park_debug_url", value).apply()

    var isIntroFlowFinished: Boolean
        get() = preferences.getBoolean("sms_park_is_intro_flow_finished", false)
        set(value) = preferences.edit().putBoolean("sms_park_is_intro_flow_finished", value).apply()

    override var isLoginFlowFinished: Boolean
        get() = preferences.getBoolean("sms_park_is_login_flow_finished", false)
        set(value) = preferences.edit().putBoolean("sms_park_is_login_flow_finished", value).apply()

    /**
     * Defaults to true until the user changes it.
     */
    var isPreferSwipingRight: Boolean
        get() = preferences.getBoolean("prefer_swiping_right", true)
        set(value) = preferences.edit().putBoolean("prefer_swiping_right", value).apply()

    override var socialSecurityNumber: String
        get() = preferences.getString("sms_park_user_social_security_number", "") ?: ""
        set(value) = preferences.edit().putString("sms_park_user_social_security_number", value).apply()

    override fun setZoneCode(zoneCode: Int) =
        preferences.edit().putInt("sms_park_zone_code", zoneCode).apply()

    override var zoneDisplayOption: Int
        get() = preferences.getInt("select_zone_display_option", 0)
        set(value) = preferences.edit().putInt("select_zone_display_option", value).apply()

    /**
     * The getter never returns null: with nothing stored, it builds an info with both flags false
     * and empty names.
     */
    override var customerConnectionInfo: CustomerConnectionInfo?
        get() {
            val cellCustomerName = preferences.getString("sms_park_customer_cell_connection_name", "")
            val regnumCustomerName = preferences.getString("sms_park_customer_regnum_connection_name", "")
            val cellConnectionExists = preferences.getBoolean("sms_park_customer_cell_connection_exists", false)
            val regnumConnectionExists = preferences.getBoolean("sms_park_customer_regnum_connection_exists", false)

            return CustomerConnectionInfo(
                cellConnectionExists,
                regnumConnectionExists,
                cellCustomerName,
                regnumCustomerName
            )
        }
        set(value) {
            // Clearing stores false flags and empty names instead of removing keys, so a later
            // read yields an info object, not null.
            if (value == null) {
                preferences.edit()
                    .putBoolean("sms_park_customer_cell_connection_exists", false)
                    .putBoolean("sms_park_customer_regnum_connection_exists", false)
                    .putString("sms_park_customer_cell_connection_name", "")
                    .putString("sms_park_customer_regnum_connection_name", "")
                    .apply()
            } else {
                preferences.edit()
                    .putBoolean("sms_park_customer_cell_connection_exists", value.isCellConnectionExists)
                    .putBoolean("sms_park_customer_regnum_connection_exists", value.isRegnumConnectionExists)
                    .putString("sms_park_customer_cell_connection_name", value.cellCustomerName)
                    .putString("sms_park_customer_regnum_connection_name", value.regnumCustomerName)
                    .apply()
            }
        }

    /**
     * Returns 0 when setZoneCode has stored nothing.
     */
    fun getZoneCode(): Int {
        return preferences.getInt("sms_park_zone_code", 0)
    }

    fun getRegNum(): String {
        return preferences.getString("sms_park_reg_num", "") ?: ""
    }

    /**
     * A null regNum removes the key, so getRegNum returns an empty string afterwards.
     */
    override fun setRegNum(regNum: String?) =
        preferences.edit().putString("sms_park_reg_num", regNum).apply()

    /**
     * Each key is removed in its own edit, and the phone number is cleared together with the two
     * durations.
     */
    override fun clearParkingDurations() {
        preferences.edit().remove("sms_park_short_term_duration").apply()
        preferences.edit().remove("sms_park_long_term_duration").apply()
		preferences.edit().remove("sms_park_user_phone_number").apply()
    }

    val isLongTerm: Boolean
        get() = preferences.getBoolean("sms_park_is_long_term", false)

    override fun setLongTerm(longTerm: Boolean) =
        preferences.edit().putBoolean("sms_park_is_long_term", longTerm).apply()

    override var isShowingZoneDetails: Boolean
        get() = preferences.getBoolean("showing_zone_details", true)
        set(value) = preferences.edit().putBoolean("showing_zone_details", value).apply()
	
    /**
     * The string is stored and read as-is; nothing here parses it.
     */
    var alarmArray: String
        get() = preferences.getString("SMSPARK_ALARM_ARRAY_KEY_2", "") ?: ""
        set(value) = preferences.edit().putString("SMSPARK_ALARM_ARRAY_KEY_2", value).apply()

    /**
     * Read-only here; nothing in this class writes this key.
     */
    val cachedData: String
        get() = preferences.getString("sms_park_cached_data", "") ?: ""

    /**
     * Removes every key in this file, including login state and customer info, not only parking
     * data.
     */
    fun clear() =
        preferences.edit().clear().apply()
	
}
