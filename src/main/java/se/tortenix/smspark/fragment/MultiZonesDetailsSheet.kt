/*
 * Bottom sheet that lists a group of GeoJSON zones in a ListView. setupContent inflates the
 * layout, hides the sheet background and attaches one lazily built adapter. showZones and
 * clearZones then replace that adapter's zone list, and taps on the background are ignored.
 */
package se.tortenix.smspark.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ListView
import com.google.maps.android.data.geojson.GeoJsonFeature
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.adapters.MapZoneAdapter

class MultiZonesDetailsSheet : BottomSheetFragment() {

    /**
     * Created on first access using context!!, so touching zones before the fragment has a context
     * throws.
     */
    private val zoneAdapter by lazy { MapZoneAdapter(context!!) }

    private fun setZones(zoneGroup: List<GeoJsonFeature>) {
        zoneAdapter.zones = zoneGroup
    }

    override fun setupContent(group: ViewGroup?) {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.fragment_multi_zones_details_sheet, group, false)

        setBackgroundVisible(false)

        // The inflated layout must be added before the list lookup below, which goes through
        // requireView().
        group!!.addView(view)

        val listView = requireView().findViewById<ListView>(ResourceIds.zones_list)
        listView.adapter = zoneAdapter
    }

    fun showZones(zoneGroup: List<GeoJsonFeature>) {
        setZones(zoneGroup)
    }

    fun clearZones() {
        // An empty list clears the displayed zones while keeping the adapter attached.
        setZones(emptyList())
    }

    override fun onBackgroundTapped() {
        // No-op
    }
}
