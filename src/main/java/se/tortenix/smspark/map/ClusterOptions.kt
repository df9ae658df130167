/*
 * Declares the stroke, opacity, zoom, padding, animation and center values that tune how clustered
 * boundaries are drawn and how the camera moves; DefaultClusterOptions supplies one set.
 */
package se.tortenix.smspark.map

import com.google.android.gms.maps.model.LatLng

interface ClusterOptions {

    val strokeWidth: Float
    val hoverStrokeWidth: Float
    val fillOpacity: Double
    val cameraAnimationMillis: Int
    val clusterBoundsPadding: Int
    val hoverFillOpacity: Double
    val highlightedHoverFillOpacity: Double
    val highlightedFillOpacity: Double
    val minSelectionZoom: Float
    val defaultZoom: Float
    val locationZoom: Float
    val center: LatLng
}
