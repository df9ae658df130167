/*
 * Lists map zones as GeoJSON features, each in a row with an icon, zone code, name, owner and
 * occupancy. Replacing zones refreshes the list at once. Taps on a row are turned into EventBus
 * events that carry the row's feature: the row itself posts a GeoJsonFeatureEvent, and its select
 * button posts a GeoJsonFeatureSelectedEvent, for subscribers elsewhere to act on.
 */
package se.tortenix.smspark.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.maps.android.data.geojson.GeoJsonFeature
import org.greenrobot.eventbus.EventBus
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.event.GeoJsonFeatureEvent
import se.tortenix.smspark.event.GeoJsonFeatureSelectedEvent
import se.tortenix.smspark.map.MapConstants
import se.tortenix.smspark.view.updateOccupancy

class MapZoneAdapter(private val context: Context) : BaseAdapter() {

    /**
     * The setter notifies attached views, so a new zone list is drawn without a separate call.
     */
    var zones: List<GeoJsonFeature> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): GeoJsonFeature = zones[position]

    override fun getCount(): Int = zones.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        val view = convertView ?: inflater.inflate(R.layout.listitem_map_zone, parent, false)

        val zone = getItem(position)
        // The electric property is read as text; only a value equal to "true", ignoring case,
        // gives the electric icon, and a missing or any other value gives the blue one.
        val isElectric = zone.getProperty(MapConstants.FeatureProperty.electricKey())?.toBoolean() ?: false

        if (isElectric) {
            view.findViewById<ImageView>(ResourceIds.parkIcon).setImageResource(R.drawable.zone_electric_solid)
        } else {
            view.findViewById<ImageView>(ResourceIds.parkIcon).setImageResource(R.drawable.zone_solid_blue)
        }

        view.findViewById<TextView>(ResourceIds.zoneCodeTextView).text = zone.getProperty(MapConstants.FeatureProperty.zoneCodeKey())
        view.findViewById<TextView>(ResourceIds.zoneNameTextView).text = zone.getProperty(MapConstants.FeatureProperty.zoneNameKey())
        view.findViewById<TextView>(ResourceIds.parkOwnerTextView).text = zone.getProperty(MapConstants.FeatureProperty.ownerKey())
        view.findViewById<TextView>(ResourceIds.occupantsTextView).updateOccupancy(zone)

        // Listeners are created anew on each bind and replace the old ones, so a recycled row
        // never posts events for the zone it showed before.
        val selectZoneButton = view.findViewById<Button>(ResourceIds.selectZoneButton)
        selectZoneButton.setOnClickListener(SelectZoneClickListener(zone))

        view.setOnClickListener(ZoneClickListener(zone))

        if (convertView != null) {
            // Recycled rows are laid out again
            view.requestLayout()
        }

        return view
    }

    /**
     * Holds the feature given at bind time, so the event carries the zone this row was bound to
     * when tapped.
     */
    private class ZoneClickListener(private val geoJsonFeature: GeoJsonFeature) :
        View.OnClickListener {

        override fun onClick(v: View?) {
            EventBus.getDefault().post(
                GeoJsonFeatureEvent(geoJsonFeature)
            )
        }
    }

    private class SelectZoneClickListener(private val geoJsonFeature: GeoJsonFeature) :
        View.OnClickListener {

        override fun onClick(v: View?) {
            EventBus.getDefault().post(
                GeoJsonFeatureSelectedEvent(geoJsonFeature)
            )
        }
    }
}
