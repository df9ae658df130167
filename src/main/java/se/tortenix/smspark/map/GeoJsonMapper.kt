/*
 * Turns a loaded GeoJSON layer into map data. Points become cluster markers, and polygons or
 * multipolygons become either drawn district borders or cluster markers carrying their zone
 * outline. parseLayer sends each feature by geometry type to a build method and merges the partial
 * MapData results. Both polygon paths share buildPolygons and toPolygonOptions, and they set a
 * polygon style on the feature as a side effect.
 */
package se.tortenix.smspark.map

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonPolygon
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle
import se.tortenix.smspark.map.MapConstants.FeatureProperty
import se.tortenix.smspark.util.ParkingMapUtils
import se.tortenix.smspark.util.getMaximumOccupants
import se.tortenix.smspark.util.getOccupants

class GeoJsonMapper {

    /**
     * Result of a parse: markers to cluster, and border polygons paired with their source feature;
     * both default to empty.
     */
    class MapData(
        val clusterItems: List<ClusterMarkerItem> = emptyList(),
        val districtPolygons: List<Pair<GeoJsonFeature, PolygonOptions>> = emptyList()
    )

    fun parseLayer(context: Context, layer: GeoJsonLayer): MapData {
        val districtPolygons = ArrayList<Pair<GeoJsonFeature, PolygonOptions>>()
        val clusterItems = ArrayList<ClusterMarkerItem>()

        /**
         * A layer with no features yields an empty MapData.
         */
        val features = layer.features ?: emptyList()

        for (feature in features) {
            try {
                // Geometry types are compared without regard to case; any other type, such as
                // LineString, is skipped silently.
                when {
                    feature.geometry.geometryType.equals("Point", ignoreCase = true) -> {
                        buildPoint(feature).let {
                            clusterItems.add(it)
                        }
                    }
                    feature.geometry.geometryType.equals("Polygon", ignoreCase = true) -> {
                        buildPolygon(context, feature).let {
                            clusterItems.addAll(it.clusterItems)
                            districtPolygons.addAll(it.districtPolygons)
                        }
                    }
                    feature.geometry.geometryType.equals("MultiPolygon", ignoreCase = true) -> {
                        buildMultiPolygon(context, feature).let {
                            clusterItems.addAll(it.clusterItems)
                            districtPolygons.addAll(it.districtPolygons)
                        }
                    }
                }
            } catch (t: Throwable) {
                // A failing feature, for example one with a bad cast or an empty outline, is
                // reported and skipped so the rest of the layer still loads.
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }

        return MapData(clusterItems.toList(), districtPolygons.toList())
    }

    private fun buildMultiPolygon(context: Context, feature: GeoJsonFeature): MapData {
        // Children that are not GeoJsonPolygon are dropped; a geometry object that is not a List
        // throws, and the feature is skipped.
        val children = feature.geometry.geometryObject as List<*>
        return buildPolygons(context, feature, children.filterIsInstance<GeoJsonPolygon>())
    }

    private fun buildPolygon(context: Context, feature: GeoJsonFeature): MapData {
        return buildPolygons(context, feature, listOf(feature.geometry as GeoJsonPolygon))
    }

    private fun buildPolygons(context: Context, feature: GeoJsonFeature, polygons: List<GeoJsonPolygon>): MapData {
        val clusterMarkers = ArrayList<ClusterMarkerItem>()
        val districtPolygonPairs = ArrayList<Pair<GeoJsonFeature, PolygonOptions>>()
        // Each polygon yields exactly one entry, in either the border list or the marker list,
        // chosen by the same feature property.
        polygons.forEachIndexed { _, polygon ->
            val polygonOptions = toPolygonOptions(polygon).apply {
                clickable(false)
                strokeWidth(3f)
            }
            val polygonStyle = GeoJsonPolygonStyle()
            // Each pass assigns a fresh style to the shared feature, so for a multipolygon the one
            // set last stays on it.
            feature.polygonStyle = polygonStyle

            // District borders are only drawn; every other zone becomes a cluster item
            if (feature.hasProperty(FeatureProperty.ISDISTRICTBORDER.key)) {
                districtPolygonPairs.add(styledPair(feature, polygonOptions))
            } else {
                // The marker sits at the outline's centroid, falling back to the first outer
                // vertex when centroid returns null; an outline with no points then throws from
                // first().
                clusterMarkers.add(
                    ClusterMarkerItem(
                        position = ParkingMapUtils.centroid(polygonOptions.points)
                            ?: polygonOptions.points.first(),
                        geoJsonFeature = feature,
                        polygonOptions = polygonOptions.apply {
                            fillColor(
                                ParkingMapUtils.getFeatureFillColor(context, feature, 0.15)
                            )
                            zIndex(1f)
                            // The feature's style gets the same z-index as the options, keeping
                            // zone fills above overlays left at the default of 0.
                            polygonStyle.zIndex = 1f
                        }
                    )
                )
            }
        }

        return MapData(clusterMarkers.toList(), districtPolygonPairs.toList())
    }

    private fun styledPair(feature: GeoJsonFeature, polygonOptions: PolygonOptions): Pair<GeoJsonFeature, PolygonOptions> {
        // apply mutates and returns the same options object, so the caller's options are recolored
        // rather than copied.
        val coloredPolygonOptions = polygonOptions.apply {
            fillColor(Color.parseColor(ParkingMapUtils.getFeatureColor(feature, 0.05)))
        }
        return feature to coloredPolygonOptions
    }

    private fun buildPoint(feature: GeoJsonFeature): ClusterMarkerItem {
        // Missing occupancy counts fall back to 0 before the marker icon is chosen.
        val occupants = feature.getOccupants() ?: 0
        val maximumOccupants = feature.getMaximumOccupants() ?: 0
        return ClusterMarkerItem(
            position = feature.geometry.geometryObject as LatLng,
            icon = ParkingMapUtils.getMarkerIcon(occupants, maximumOccupants),
            geoJsonFeature = feature)
    }

    fun toPolygonOptions(polygon: GeoJsonPolygon): PolygonOptions {
        val polygonOptions = PolygonOptions()
        // The first ring is the outer boundary and any further rings become holes; with no rings
        // the options stay empty.
        val coordinates = polygon.coordinates.toList()
        if (coordinates.isNotEmpty()) {
            val outer = coordinates.first()
            val holes = coordinates.drop(1)
            polygonOptions.addAll(outer)
            for (pts in holes) {
                polygonOptions.addHole(pts)
            }
        }
        return polygonOptions
    }
}
