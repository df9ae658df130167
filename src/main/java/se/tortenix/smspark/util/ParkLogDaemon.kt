/*
 * Listens for parking and zone events on the event buses and sends an analytics event when the
 * user picks a zone. All other handlers only log or do nothing. receiveZoneSelected maps the
 * selection method to a list-item kind, measures how far the device is from the previously
 * selected zone, and logs the pick. The daemon keeps the last selected zone between events, so
 * each distance refers to the zone chosen before the current one.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.location.Location
import android.util.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.greenrobot.eventbus.Subscribe
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ListItemKind
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.event.ParkingSessionEvent
import se.tortenix.smspark.event.ParkingVehicleEvent
import se.tortenix.smspark.event.ZoneListEvent
import se.tortenix.smspark.event.ZoneRestrictionEvent
import se.tortenix.smspark.event.ZoneSelectionEvent
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.event.ZonesEvent
import se.tortenix.smspark.util.location.FusedLocationProvider
import se.tortenix.smspark.util.location.LocationUtils

class ParkLogDaemon(context: Context, private val locationProvider: FusedLocationProvider, parkingSessionState: ParkingSessionState?) : KoinComponent {
    private val analytics : AnalyticsManager by inject()
    /**
     * Set at the end of each zone selection, after the analytics event is sent, so it still holds
     * the previous pick while the distance is measured.
     */
    private var lastZone: Zone? = null
    private val logger: AnalyticsEvents by inject()

    private fun currentLocation(): Location? {
        return locationProvider.getLocation()
    }

    private fun distanceToLastZone(): Float? {
        val distance = LocationUtils.distanceToZone(currentLocation(), lastZone)
        // A NaN distance becomes null, so the analytics event carries no distance instead of NaN.
        return if (java.lang.Float.isNaN(distance)) null else distance
    }

    @com.squareup.otto.Subscribe
    fun receiveNearbyZones(event: ZoneListEvent) {
        Log.d(TAG, "Nearby zones received")
    }

    @com.squareup.otto.Subscribe
    fun receiveParkingSuccess(event: ParkingVehicleEvent) {
    }

    /**
     * Only this handler carries the greenrobot annotation while the rest use Otto, so the instance
     * must be registered on both buses to receive every event.
     */
    @Subscribe
    fun receiveRecentZones(event: ZonesEvent) {
        Log.d(TAG, "Cached zones received")
        if (event.active) {
            Log.d(TAG, "Recent zones received")
        }
    }

    @com.squareup.otto.Subscribe
    fun receiveTryParking(event: ParkingSessionEvent) {
    }

    @com.squareup.otto.Subscribe
    fun receiveZoneSelected(event: ZoneSelectionEvent) {
        val zoneSelectionMethod = event.selectionMethod
        // When there is no selection method nothing is logged, but lastZone is still updated
        // below.
        if (zoneSelectionMethod != null) {
            Log.d(TAG, "Specific zone selection received")
            val itemKind = when(zoneSelectionMethod) {
                ZoneSelectionMethod.RECENT -> ListItemKind.ListItemRecent
                ZoneSelectionMethod.NEARBY -> ListItemKind.ListItemNearby
                ZoneSelectionMethod.ZONE_SEARCH -> ListItemKind.ListItemSearchResult
                ZoneSelectionMethod.MAP_PIN -> ListItemKind.ListItemMapItem
                ZoneSelectionMethod.MAP_DETAILS -> ListItemKind.ListItemMapDetails
                else -> null
            }
            if(itemKind != null) {
                // Truncates toward zero, so 12.7 becomes 12; the value stays null when no distance
                // is known.
                val distance = distanceToLastZone()?.toInt()
                val zone = event.zone
                analytics.logEvent(logger.selectZoneSelected(itemKind, distance, zone.zoneCode.toString()))
            }
        }
        lastZone = event.zone
    }

    @com.squareup.otto.Subscribe
    fun receiveCheckZone(event: ZoneRestrictionEvent) {
    }

    companion object {
        private val TAG = ParkLogDaemon::class.java.simpleName
    }
}
