/*
 * A TextView extension that shows free spaces for a map feature, built from its available and
 * maximum counts. The text is red when the feature is full, orange when almost full and green
 * otherwise. If the feature or either occupancy property is missing, the text is cleared and the
 * view is hidden.
 */
package se.tortenix.smspark.view

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.maps.android.data.geojson.GeoJsonFeature
import se.tortenix.smspark.R
import se.tortenix.smspark.map.MapConstants
import se.tortenix.smspark.util.ParkingMapUtils
import se.tortenix.smspark.util.getMaximumOccupants
import se.tortenix.smspark.util.getOccupants

fun TextView.updateOccupancy(feature: GeoJsonFeature?) {
    if (feature == null ||
        !feature.hasProperty(MapConstants.FeatureProperty.occupantsKey()) ||
        !feature.hasProperty(MapConstants.FeatureProperty.maximumOccupantsKey())
    ) {
        text = null
        setVisibility(View.GONE)
    } else {
        // A property that is present but yields null counts as 0. For example, occupants 7 and
        // maximum 10 give available 3, which is formatted with 3 and 10.
        val occupants = feature.getOccupants() ?: 0
        val maximumOccupants = feature.getMaximumOccupants() ?: 0
        val available = maximumOccupants - occupants

        text = resources.getString(R.string.occupancy_formatted, available, maximumOccupants)

        // Full is tested before almost full, so a full feature is red even if isAlmostFull would
        // also hold.
        val color = when {
            ParkingMapUtils.isFull(occupants, maximumOccupants) ->
                R.color.sms_park_red
            ParkingMapUtils.isAlmostFull(occupants, maximumOccupants) ->
                R.color.warning_orange
            else ->
                R.color.go_green
        }

        setTextColor(ContextCompat.getColor(context, color))
        setVisibility(View.VISIBLE)
    }
}
