/*
 * Holds the mutable choices for one parking session, such as zone, vehicle, long-term flag and
 * customer connection. loadFromSources restores the long-term flag, vehicle and zone from the
 * SharedAppPreferences singleton and the DAOs, and the customer connection from the injected
 * preferences. save writes those same four values to the injected preferences, and reset clears
 * most fields before a new session.
 */
package se.tortenix.smspark

import se.tortenix.smspark.api.model.CustomerConnectionInfo
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.database.VehicleDao
import se.tortenix.smspark.database.ZoneDao
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.preferences.AppPreferences
import se.tortenix.smspark.util.preferences.SharedAppPreferences

class ParkingSessionState(private val preferences: AppPreferences) {

    var zone: Zone? = null
    var vehicle: Vehicle? = null
    var isLongTerm = false
    var customerConnectionInfo: CustomerConnectionInfo? = null
    var serviceFee: Float = 0f
    var isCompanyParking: Boolean = false
    var isFarFromZone: Boolean = false
    var evcOptionId: String? = null
    var regNumber: String? = null
    var pendingOrigin: String? = null
    var pendingOriginZoneCode: Int = 0
    var isConfirmed: Boolean = false
    var isExtended: Boolean = false

    var zoneSelectionMethod: ZoneSelectionMethod = ZoneSelectionMethod.LAST_USED

    /**
     * Returns 0 when no zone is selected, so callers receive 0 rather than null.
     */
    fun getZoneCode(): Int {
        return zone?.zoneCode ?: 0
    }

    /**
     * False when customerConnectionInfo is null.
     */
    val hasCustomerConnection: Boolean
        get() = customerConnectionInfo?.hasCustomerConnection() ?: false

    /**
     * Load smspark state
     */
    fun loadFromSources(vehicleSource: VehicleDao, zoneSource: ZoneDao) {
        // previous used state
        isLongTerm = SharedAppPreferences.requireInstance().isLongTerm
        // The let keeps the current vehicle when no vehicle matches the stored registration
        // number, instead of overwriting it with null.
        vehicleSource.findByRegnum(SharedAppPreferences.requireInstance().getRegNum())?.let {
            vehicle = it
        }
        // Likewise, the current zone stays when the DAO finds no zone for the stored code.
        SharedAppPreferences.requireInstance().getZoneCode().let { zoneSource.getByZoneCode(it) }?.let {
            zone = it
        }

        customerConnectionInfo = preferences.customerConnectionInfo
    }

    /**
     * serviceFee, isFarFromZone and zoneSelectionMethod survive reset. pendingOriginZoneCode
     * becomes -1, not the initial 0.
     */
    fun reset() {
        zone = null
        vehicle = null
        isLongTerm = false
        customerConnectionInfo = null
        isCompanyParking = false
        regNumber = null
        isConfirmed = false
        isExtended = false
        evcOptionId = null
        pendingOrigin = null
        pendingOriginZoneCode = -1
    }

    fun save() {
        // previous used state
        preferences.setLongTerm(isLongTerm)
        // With no vehicle an empty registration number is written, and with no zone the code -1.
        vehicle?.let {
            preferences.setRegNum(it.regnum)
        } ?: preferences.setRegNum("")
        zone?.let {
            preferences.setZoneCode(it.zoneCode)
        } ?: preferences.setZoneCode(-1)
        preferences.customerConnectionInfo = customerConnectionInfo
    }

}
