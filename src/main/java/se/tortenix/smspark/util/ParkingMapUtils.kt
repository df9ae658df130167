/*
 * Decides which GeoJSON parking features lie under a map location and picks colours and marker
 * icons from their occupancy. filterFeaturesAt first runs a containment test per feature chosen by
 * geometry type, noting whether any MultiPolygon exists, then narrows the hits by tagging, z-index
 * and that flag. Occupancy is bucketed as full at capacity, almost full from 90 percent, vacant
 * below that, and without data when either count is not positive; marker icons and fill colours
 * share these checks. Feature colours are built as ARGB hex strings whose alpha comes from an
 * opacity between 0 and 1.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonPolygon
import com.google.maps.android.data.geojson.GeoJsonLayer
import se.tortenix.smspark.R
import se.tortenix.smspark.map.GeoJsonMapper
import se.tortenix.smspark.map.MapConstants
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

object ParkingMapUtils {
    /**
     * Compared with each feature's geometry type string to choose the containment test.
     */
    private const val POLYGON_TYPE = "Polygon"
    private const val MULTI_POLYGON_TYPE = "MultiPolygon"

    /**
     * Scales the colour's existing alpha rather than replacing it: an opaque colour at 0.5 gets
     * alpha round(127.5) = 128, with red, green and blue unchanged.
     */
    private fun withAlpha(color: Int, transparency: Float): Int {
        return Color.argb(
            (Color.alpha(color) * transparency).roundToInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    // Keeps the features whose geometry contains the given location; a feature that fails to evaluate is dropped.
    private fun collectFeatures(
        lng: LatLng?,
        collection: GeoJsonLayer?
    ): Pair<List<GeoJsonFeature>, Boolean> {
        // A null location, or a layer with no feature collection, yields no hits and a false
        // MultiPolygon flag.
        if (lng == null) return Pair(emptyList(), false)
        val collectionFeatures = collection?.features
        return if (collectionFeatures == null) {
            Pair(emptyList(), false)
        } else {
            var hasMultiPolygon = false
            val features = collectionFeatures
                .map { feature: GeoJsonFeature ->
                    runCatching {
                        when (feature.geometry.geometryType) {
                            POLYGON_TYPE -> feature.takeIf { isInPolygon(it, lng) }
                            // The flag is set before the containment test, so it is true whenever
                            // the layer has any MultiPolygon, even one that misses the location.
                            MULTI_POLYGON_TYPE -> feature.also { hasMultiPolygon = true }
                                .takeIf { isInMultiPolygon(it, lng) }
                            else -> feature.takeIf { isInGeometry(feature, lng) }
                        }
                    }.getOrNull()
                }
                .filterNotNull()
            Pair(features, hasMultiPolygon)
        }
    }

    // Narrows the hit features down to the top-most one, or to a linked pair of features when tagged.
    private fun filterFeatures(
        parkingSpaceFeatures: List<GeoJsonFeature>,
        hasMultiPolygon: Boolean
    ): List<GeoJsonFeature> {
        // True when any hit carries the multi-tag property, whatever its value.
        val hasMultiTagging = parkingSpaceFeatures.any {
            it.getProperty(MapConstants.FeatureProperty.multiTagKey()) != null
        }
        // A hit drawn with z-index 1 counts as the selected component of a multi-part space and,
        // when tagging is present, is returned alone.
        val multiComponent = parkingSpaceFeatures.firstOrNull { it.polygonOptions?.zIndex == 1f }

        return when {
            hasMultiTagging && multiComponent != null -> listOf(multiComponent)
            hasMultiTagging && parkingSpaceFeatures.size > 1 -> {
                // Without such a component, the first hit with a child id is the parent, and the
                // hit whose id equals that child id is its child; the result lists the child
                // before the parent and drops whichever is not found.
                val secondParent = parkingSpaceFeatures
                    .firstOrNull { it.getProperty(MapConstants.FeatureProperty.childIdKey()) != null }
                val secondChild = parkingSpaceFeatures.firstOrNull { it.getProperty(MapConstants.FeatureProperty.idKey()) == secondParent?.getProperty(MapConstants.FeatureProperty.childIdKey()) }
                listOfNotNull(secondChild, secondParent)
            }
            // The remaining qualifying cases return all hits unchanged, for example a single
            // tagged hit; a location inside only untagged plain polygons without z-index 1, in a
            // layer with no MultiPolygon, gives an empty list.
            hasMultiTagging || multiComponent != null || hasMultiPolygon -> parkingSpaceFeatures
            else -> emptyList()
        }
    }

    private fun isInPolygonWithHoles(polygon: GeoJsonPolygon, lng: LatLng): Boolean {
        // Converts the GeoJSON polygon to polygon options to get its outer ring and hole rings as
        // LatLng lists.
        val polygonOptions = GeoJsonMapper().toPolygonOptions(polygon)

        val inPolygon =
            PolyUtil.containsLocation(lng, polygonOptions.points, false)
        val inHole = polygonOptions.holes.any { hole ->
            PolyUtil.containsLocation(lng, hole, false)
        }
        // A point inside a hole is outside the polygon even though it lies within the outer ring.
        return inPolygon && !inHole
    }

    private fun isInMultiPolygon(feature: GeoJsonFeature, lng: LatLng): Boolean {
        // The cast throws if the geometry object is not a list, and collectFeatures catches that
        // and drops the feature; non-polygon members are ignored, and the feature is hit if any
        // member polygon contains the point.
        val polygons = feature.geometry.geometryObject as List<*>
        val geoJsonPolygons = polygons.filterIsInstance(GeoJsonPolygon::class.java)
        return geoJsonPolygons.any {
            isInPolygonWithHoles(it, lng)
        }
    }

    /**
     * Fallback for other geometry types: tests the point against coordinates parsed from the
     * geometry object's text form, treated as a single ring.
     */
    private fun isInGeometry(feature: GeoJsonFeature, lng: LatLng): Boolean {
        return PolyUtil.containsLocation(lng, getFeatureCoordinates(feature), false)
    }

    private fun isInPolygon(feature: GeoJsonFeature, lng: LatLng): Boolean {
        // Reached only when the type string is Polygon; a failing cast is caught in
        // collectFeatures and the feature is dropped.
        val polygon = feature.geometry as GeoJsonPolygon
        return isInPolygonWithHoles(polygon, lng)
    }

    private fun isVacant(occupants: Int, maximumOccupants: Int): Boolean {
        // Vacant means both counts are positive and occupancy is below 90 percent of capacity.
        return (occupants > 0 && maximumOccupants > 0) && !isAlmostFull(occupants, maximumOccupants) && !isFull(occupants, maximumOccupants)
    }

    fun isFull(occupants: Int, maximumOccupants: Int): Boolean {
        // Zero or negative counts never count as full, not even 0 occupants of 0.
        return (occupants > 0 && maximumOccupants > 0) && occupants >= maximumOccupants
    }

    private fun alphaHex(opacity: Double): String {
        // Maps opacity to a two-digit upper-case hex alpha, with Locale.UK fixing the case
        // mapping: 0.5 gives 128, which is "80", and 0.02 gives 5, padded to "05".
        return (opacity * 255).roundToInt().toString(16).uppercase(Locale.UK)
            .let { if (it.length == 1) "0$it" else it }
    }

    /**
     * Plain arithmetic mean of the coordinates; for example (10, 20) and (20, 40) give (15, 30).
     */
    fun centroid(locations: List<LatLng?>?): LatLng {
        var latitude = 0.0
        var longitude = 0.0
        locations.orEmpty().forEach { location ->
            latitude += location?.latitude ?: 0.0
            longitude += location?.longitude ?: 0.0
        }
        return LatLng(
            latitude / locations.orEmpty().size,
            longitude / locations.orEmpty().size
        )
    }

    /**
     * Public entry point: collects the features under the location, then narrows them with the
     * tagging rules in filterFeatures.
     */
    fun filterFeaturesAt(lng: LatLng?, collection: GeoJsonLayer?): List<GeoJsonFeature> {
        val (parkingSpaceFeatures, hasMultiPolygon) = collectFeatures(lng, collection)
        return filterFeatures(parkingSpaceFeatures, hasMultiPolygon)
    }

    fun isAlmostFull(occupants: Int, maximumOccupants: Int): Boolean {
        // Almost full runs from 90 percent of capacity up to one below capacity: with capacity 10,
        // 9 occupants qualify and 10 do not.
        return (occupants > 0 && maximumOccupants > 0) && occupants >= maximumOccupants * 0.9f && !isFull(occupants, maximumOccupants)
    }

    fun getMarkerIcon(occupants: Int, maximumOccupants: Int): BitmapDescriptor {
        // The three occupancy checks are mutually exclusive, so at most one matches; blue means no
        // usable counts, such as 0 occupants or 0 capacity.
        return when {
            isFull(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_red)
            }
            isAlmostFull(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_orange)
            }
            isVacant(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_green)
            }
            else -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_blue)
            }
        }
    }

    fun getSelectedMarkerIcon(occupants: Int, maximumOccupants: Int): BitmapDescriptor {
        // Same buckets as getMarkerIcon, using the selected variant of each icon.
        return when {
            isFull(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_red_selected)
            }
            isAlmostFull(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_orange_selected)
            }
            isVacant(occupants, maximumOccupants) -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_green_selected)
            }
            else -> {
                BitmapDescriptorFactory.fromResource(R.drawable.park_blue_selected)
            }
        }
    }

    fun getFeatureColor(feature: GeoJsonFeature?, opacity: Double): String {
        // A negative opacity selects the default 0.15, which becomes alpha 38, hex "26".
        val transparent = if (opacity >= 0) alphaHex(opacity) else alphaHex(0.15)

        feature?.let {
            if (feature.getProperty(MapConstants.FeatureProperty.colorKey()) != null) {
                var color: String =
                    feature.getProperty(MapConstants.FeatureProperty.colorKey())

                // The colour is expected as "#RRGGBB". For example, "#ff0000" at opacity 0.5
                // becomes "#80ff0000", the ARGB form Color.parseColor reads.
                // Insert the alpha digits right after the leading '#'
                color = color.substring(0, 1) + transparent + color.substring(1)

                return color
            }
        }

        // Without a colour property the feature is drawn blue; for example, opacity 0.5 gives
        // "#800000ff".
        val defaultColorHex = "0000ff"
        return "#$transparent$defaultColorHex"
    }

    fun getFeatureCoordinates(feature: GeoJsonFeature?): List<LatLng> {
        // A null feature or geometry becomes the text "null", which holds no numbers and so yields
        // an empty list.
        feature?.geometry?.geometryObject.let { latLng ->
            return parseCoordinates(latLng.toString())
        }
    }

    // Reads all numbers from the text and pairs them up as latitude/longitude.
    fun parseCoordinates(coordinateString: String): List<LatLng> {
        val coordinates = arrayListOf<LatLng>()
        val regex = "-?[0-9]+(?:.[0-9]+)?"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(coordinateString)
        val coordinatesList = arrayListOf<Double>()
        while (matcher.find()) {
            coordinatesList.add(matcher.group().toDouble())
        }

        try {
            var counter = 0
            // Numbers are paired in order, the first of each pair as latitude; an odd count makes
            // the last read go out of bounds, which is caught, and the pairs already built are
            // returned.
            while (counter < coordinatesList.size) {
                val lat = coordinatesList[counter++]
                val lng = coordinatesList[counter++]

                coordinates.add(LatLng(lat, lng))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return coordinates
    }

    private fun colorWithAlpha(context: Context, color: Int, alpha: Float): Int {
        // Resolves the colour resource through the context, then scales its alpha by the given
        // factor.
        val initialColor = ContextCompat.getColor(context, color)
        return withAlpha(initialColor, alpha)
    }

    fun getFeatureFillColor(context: Context, feature: GeoJsonFeature?, opacity: Double): Int {
        // Missing occupancy properties count as 0, so such a feature keeps its own colour.
        val occupants = feature?.getOccupants() ?: 0
        val maximumOccupants = feature?.getMaximumOccupants() ?: 0
        // Color.parseColor reads the "#AARRGGBB" string from getFeatureColor and throws if the
        // colour property does not give a parseable result.
        val color = Color.parseColor(getFeatureColor(feature, opacity))

        val hasOccupancy = hasOccupancy(maximumOccupants)
        // Without a positive capacity, the feature's own colour with its opacity alpha is kept;
        // otherwise the occupancy colours replace it, with alpha scaled by the opacity.
        val fillColor = if (!hasOccupancy) {
            color
        } else {val fillColor = when {
                isFull(occupants, maximumOccupants) -> {
                    colorWithAlpha(context, R.color.color_is_almost_full, opacity.toFloat())
                }
                isAlmostFull(occupants, maximumOccupants) -> {
                    colorWithAlpha(context, R.color.color_is_somewhat_full, opacity.toFloat())
                }
                isVacant(occupants, maximumOccupants) -> {
                    colorWithAlpha(context, R.color.color_is_vacant, opacity.toFloat())
                }
                else -> {
                    // Capacity known but no positive occupant count, so the feature's own colour
                    // is kept.
                    color
                }
            }
            fillColor
        }

        return fillColor
    }

    private fun hasOccupancy(maximumOccupants: Int): Boolean {
        return maximumOccupants > 0
    }
}
