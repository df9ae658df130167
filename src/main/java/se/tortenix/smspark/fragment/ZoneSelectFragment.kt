/*
 * Lets the user pick a parking zone either by typing a zone code or from a list of nearby and
 * recent zones. Typed text is debounced, parsed into a code and handed to the search adapter, and
 * a zone request is posted on the bus. Replies come back through the subscriber methods, which
 * fill the adapters and remember the last matching zone. Location updates feed both adapters and
 * trigger throttled nearby-zone requests. The adapters and gate are created in onViewCreated and
 * must exist before onResume and the bus replies use them; choosing a zone stores it in session
 * state, sets the activity result and finishes.
 */
package se.tortenix.smspark.fragment

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.focusChanges
import com.jakewharton.rxbinding3.widget.textChanges
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.BusProvider
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.ZoneSelectActivity
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ListKind
import se.tortenix.smspark.analytics.PreviewToggle
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.ZoneGroup
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.ZoneRequestEvent
import se.tortenix.smspark.event.RequestCachedZonesEvent
import se.tortenix.smspark.event.GetNearbyZonesEvent
import se.tortenix.smspark.event.ZoneListEvent
import se.tortenix.smspark.event.ZoneEvent
import se.tortenix.smspark.event.ZoneSelectionEvent
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.event.ZonesEvent
import se.tortenix.smspark.util.KeyboardUtils
import se.tortenix.smspark.util.location.FusedLocationProvider
import se.tortenix.smspark.view.ZoneSelectionListener
import se.tortenix.smspark.view.zonelist.LocationGate
import se.tortenix.smspark.view.zonelist.ZoneAdapter
import se.tortenix.smspark.view.zonelist.ZoneListAdapter
import java.util.concurrent.TimeUnit

class ZoneSelectFragment : BaseFragment(),
    ZoneSelectionListener {

    private val selectionStore by inject<ParkingSessionState>()
    private val analytics by inject<AnalyticsManager>()
    private val analyticsEvents by inject<AnalyticsEvents>()

    private lateinit var zoneAdapter: ZoneListAdapter
    private lateinit var zoneSearchAdapter: ZoneAdapter
    private lateinit var zoneGate: LocationGate

    /**
     * Last zone from a ZoneEvent whose code matched the search text; pressing Go, Done or Enter
     * selects it directly.
     */
    private var zone: Zone? = null
    /**
     * System.nanoTime() of the last nearby-zones request; 0 means none has been sent yet.
     */
    private var lastNearbyRequestTime: Long = 0

    private var location: Location? = null

    /**
     * The field is set before requestNearbyZones runs because that method reads it and skips the
     * request while it is null.
     */
    private fun updateLocation(newLocation: Location) {
        this.location = newLocation
        requestNearbyZones()
        zoneAdapter.setLocation(location)
        zoneSearchAdapter.setLocation(newLocation)
    }

    private fun setupSearchView() {
        // The key press is consumed only when the remembered zone's code equals the parsed text;
        // otherwise it returns false and default handling applies.
        requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event != null &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER) {
                zone?.run {
                    if (this.zoneCode == parseZoneCode(requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).text.toString())) {
                        onZoneSelected(this, ZoneSelectionMethod.ZONE_SEARCH)
                        return@setOnEditorActionListener true
                    }
                }
            }
            false
        }

        // Debouncing by 300 ms means quickly typing "123" yields one search for 123 rather than
        // separate ones for 1, 12 and 123.
        requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).textChanges()
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(onNext = { text ->
                val string = text.toString()
                val zoneCode = parseZoneCode(string)
                selectSearchZoneCode(zoneCode)

                if (string.isNotEmpty()) {
                    // Only non-empty input is logged, so clearing the field sends no event.
                    analytics.logEvent(analyticsEvents.selectZoneInputCode(string))
                }
            })

        val searchZoneListBackground: View = requireView().findViewById(ResourceIds.zoneSearchListBackgroundView)
        // Focus shows the search overlay, and losing focus hides it and the keyboard.
        requireView().findViewById<View>(ResourceIds.zoneSearchTextView).focusChanges()
            .map { if (it) View.VISIBLE else View.GONE }
            .bindToLifecycle(this)
            .subscribeBy(onNext = { visibility ->
                requireView().findViewById<View>(ResourceIds.zoneSearchListBackgroundView).visibility = visibility
                requireView().findViewById<ListView>(ResourceIds.searchZoneList).visibility = visibility
                requireView().findViewById<LinearLayout>(ResourceIds.zoneSearchLinearLayout).visibility = visibility
                if (visibility == View.GONE) {
                    KeyboardUtils.hideKeyboard(context,requireView().findViewById(ResourceIds.zoneSearchTextView))
                }
            })

        // Tapping the dimmed background clears the text and moves focus to the main list, so the
        // search field can lose focus and the focus subscription above hides the overlay.
        searchZoneListBackground.clicks()
            .bindToLifecycle(this)
            .subscribeBy(onNext = {
                    requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).setText(null)
                    requireView().findViewById<ListView>(ResourceIds.zoneList).requestFocus()
                }
            )
    }

    private fun selectSearchZoneCode(zoneCode: Int) {
        zoneSearchAdapter.startSearch(zoneCode)
        // -1 is the empty or non-numeric marker; the search adapter still receives it, but no
        // zone request is posted.
        if (zoneCode != -1) {
            BusProvider.getBus().post(ZoneRequestEvent(zoneCode))
        }
    }

    companion object {

        // Returns -1 for empty or non-numeric input
        private fun parseZoneCode(string: String): Int {
            if (string.isEmpty()) {
                return -1
            }
            return try {
                Integer.valueOf(string)
            } catch (ex: NumberFormatException) {
                -1
            }

        }
    }

    /**
     * 3000000000 ns is three seconds. A call made without a location leaves the timestamp
     * unchanged, so the first location that arrives can request at once.
     */
    private fun requestNearbyZones() {
        // At most one nearby-zones request every three seconds
        if (lastNearbyRequestTime == 0L ||
            System.nanoTime() - lastNearbyRequestTime > 3000000000L) {
            if (location != null) {
                zoneAdapter.setOffline(false)
                lastNearbyRequestTime = System.nanoTime()
                // The fetching flag stays set until onGetNearbyZonesSuccess or onApiError clears
                // it.
                zoneAdapter.setFetching(true)
                BusProvider.getBus().post(GetNearbyZonesEvent(location!!.latitude, location!!.longitude, GetNearbyZonesEvent.Purpose.NEAREST))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_zone_select_list, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Events from the default EventBus reach this fragment only between onResume and onPause.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        zoneAdapter.setOffline(false)
        BusProvider.getBus().post(RequestCachedZonesEvent())

        val input = requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView)
            .text.toString()
        // Runs the search again for text already in the field, for example when returning to a
        // fragment whose field still holds a code.
        selectSearchZoneCode(parseZoneCode(input))

        if (location != null) {
            requestNearbyZones()
        }

        // A new provider is created on each resume, and its subscription is bound to the
        // lifecycle. Only locations of type PROVIDER are used, and a missing location or an error
        // is only logged.
        val locationProvider = FusedLocationProvider(context?.applicationContext!!)
        locationProvider.observeLocations()
            .filter { it.locationType == FusedLocationProvider.LocationType.PROVIDER }
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    Log.d("ZoneSelectFragment", "Failed to get position", it)
                },
                onNext = { event: FusedLocationProvider.LocationEvent ->
                    if (event.location != null) {
                        updateLocation(event.location!!)
                    }
                    else  {
                        Log.d("ZoneSelectFragment", "Failed to get position", event.error)
                    }
                }
            )
    }

    override fun onStart() {
        super.onStart()
        analytics.logEvent(analyticsEvents.selectZoneLanded(ListKind.ListKindList))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        context?.run {
            setupSearchView()

            // Once the gate is ready, this clears the no-internet state and repeats the search if
            // the field holds text.
            val searchGate = LocationGate(activity, object : LocationGate.LocationCallback {
                override fun onReady() {
                    zoneSearchAdapter.setNoInternet(false)
                    if (requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).text.isNotEmpty()) {
                        selectSearchZoneCode(parseZoneCode(requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).text.toString()))
                    }
                }
            })

            // Kept in a field because onRequestPermissionsResult forwards permission results to
            // it.
            zoneGate = LocationGate(activity, object : LocationGate.LocationCallback {
                override fun onReady() {
                    requestNearbyZones()
                }
            })

            val locationProvider = FusedLocationProvider(applicationContext)
            // The list adapter starts with the provider's current location. Its map callback
            // switches to the map only when the host is a ZoneSelectActivity, but the analytics
            // event is logged either way.
            zoneAdapter = ZoneListAdapter(this, locationProvider.getLocation(), zoneGate, this@ZoneSelectFragment, {
                (activity as? ZoneSelectActivity)?.run {
                    showMapFragment()
                }
                analytics.logEvent(analyticsEvents.selectZoneShowMapTapped(PreviewToggle.PreviewState))
            })
            requireView().findViewById<ListView>(ResourceIds.zoneList).run {
                adapter = zoneAdapter
            }

            zoneSearchAdapter = ZoneAdapter(this, searchGate, this@ZoneSelectFragment)
            requireView().findViewById<ListView>(ResourceIds.searchZoneList).run {
                adapter = zoneSearchAdapter
            }
        }
    }

    override fun onZoneSelected(zone: Zone, selectionMethod: ZoneSelectionMethod) {
        // Picking the zone that is already stored skips the state update and result and only
        // finishes the activity.
        if (selectionStore.getZoneCode() != zone.zoneCode) {
            // Clears the stored evcOptionId, posts the selection, records the selection method and
            // returns the zone to the caller under the "zone_search_activity_arg_zone" key.
            selectionStore.evcOptionId = null
            BusProvider.getBus().post(ZoneSelectionEvent(zone, selectionMethod))
            selectionStore.zoneSelectionMethod = selectionMethod
            val zoneIntent = Intent()
            zoneIntent.putExtra("zone_search_activity_arg_zone", zone)
            activity?.setResult(Activity.RESULT_OK, zoneIntent)
        }
        activity?.finish()
    }

    /**
     * Handed on by ZoneSelectActivity: the gate asks for the permission from the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        zoneGate.onRequestPermissionsResult(requestCode, grantResults)
    }

    @com.squareup.otto.Subscribe
    fun onApiError(event: ApiErrorEvent) {
        // A 404 is shown as "no zone" for the current code, while any other error marks both lists
        // offline and stops the fetching state.
        if (event.error.errorCode == 404) {
            zoneSearchAdapter.setZoneResult(
                parseZoneCode(requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).text.toString()),
                null
            )
        } else {
            zoneSearchAdapter.setNoInternet(true)
            zoneAdapter.setOffline(true)
            zoneAdapter.setFetching(false)
        }
    }

    @com.squareup.otto.Subscribe
    fun onGetNearbyZonesSuccess(event: ZoneListEvent) {
        zoneAdapter.setOffline(false)
        zoneAdapter.setFetching(false)
        // Replaces the nearby list with zones grouped by ZoneGroup.Generator.fromZones.
        zoneAdapter.setZoneGroups(
            ZoneGroup.Generator.fromZones(
                event.zones
            )
        )
    }

    @Subscribe
    fun onSingleZoneReceived(event: ZoneEvent) {
        zoneSearchAdapter.setNoInternet(false)
        val zoneCode = parseZoneCode(requireView().findViewById<EditText>(ResourceIds.zoneSearchTextView).text.toString())
        // Drops stale replies: if the user typed 12 and then 123, a late reply for zone 12 no
        // longer matches and neither updates the results nor becomes the remembered zone.
        if (zoneCode == event.zone.zoneCode) {
            zoneSearchAdapter.setZoneResult(zoneCode, event.zone)
            zone = event.zone
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZonesReceivedEvent(event: ZonesEvent) {
        zoneAdapter.setOffline(false)
        val zones = event.zones
        // The offline flag is cleared for every ZonesEvent, but recent zones change only when the
        // event is active.
        if (event.active) {
            zoneAdapter.setRecentZones(zones)
        }
    }
}
