/*
 * Extension functions read a map feature's occupancy and capacity properties as integers, giving
 * null when a property is absent.
 */
package se.tortenix.smspark.util

import com.google.maps.android.data.geojson.GeoJsonFeature
import se.tortenix.smspark.map.MapConstants

fun GeoJsonFeature.getMaximumOccupants(): Int? {
    return getProperty(MapConstants.FeatureProperty.maximumOccupantsKey())?.toInt()
}

fun GeoJsonFeature.getOccupants(): Int? {
    return getProperty(MapConstants.FeatureProperty.occupantsKey())?.toInt()
}
