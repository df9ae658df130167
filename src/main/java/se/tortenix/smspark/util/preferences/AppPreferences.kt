package se.tortenix.smspark.util.preferences

import se.tortenix.smspark.api.model.CustomerConnectionInfo

/**
 * Persistent login and parking settings. Properties declared val here may still be writable in
 * implementations.
 */
interface AppPreferences
{
    /**
     * The EMC value provided during the login process.
     */
    val userEmc: String

    /**
     * The app code value provided during the login process.
     */
    val appCode: String

    /**
     * The zone id displayed option.
     */
    var zoneDisplayOption: Int

    /**
     * Is displaying zone details?
     */
    var isShowingZoneDetails: Boolean

    /**
     * The social security number of the user.
     */
    val socialSecurityNumber: String

    /**
     * The debug url used instead of the default api url. May be null if the url is not overridden.
     */
    val debugUrl: String?

    /**
     * Get the customer connection information for the logged in user.
     */
    var customerConnectionInfo: CustomerConnectionInfo?

    /**
     * Is the login flow completed?
     */
    val isLoginFlowFinished: Boolean

    /**
     * Store the zone code for the currently parked vehicle.
     */
    fun setZoneCode(zoneCode: Int)

    /**
     * Store the registration number for the currently parked vehicle.
     */
    fun setRegNum(regNum: String?)

    // Removes the stored short-term and long-term parking durations.
    fun clearParkingDurations()
    // Stores whether the current parking is long term.
    fun setLongTerm(longTerm: Boolean)
}
