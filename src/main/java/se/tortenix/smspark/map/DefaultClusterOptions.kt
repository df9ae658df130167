/*
 * Supplies one fixed set of drawing and camera values for ClusterOptions; the class is open, so a
 * subclass can override single values. Highlighted opacities sit below the normal ones: 0.05
 * against 0.15, and 0.2 against 0.5.
 */
package se.tortenix.smspark.map

import com.google.android.gms.maps.model.LatLng

open class DefaultClusterOptions : ClusterOptions {

    override val strokeWidth = 3.0f
    override val hoverStrokeWidth = 5.0f
    override val fillOpacity = 0.15
    override val hoverFillOpacity = 0.5
    override val highlightedFillOpacity = 0.05
    override val highlightedHoverFillOpacity = 0.2
    override val clusterBoundsPadding = 100
    override val cameraAnimationMillis = 300

    override val defaultZoom = 5.8f
    override val minSelectionZoom = 13.1f
    override val locationZoom = 16.5f
    override val center = DEFAULT_CENTER

    companion object {

        /**
         * Kept in the companion so other code can read it without an instance.
         */
        val DEFAULT_CENTER = LatLng(58.737426, 14.882812)
    }
}
