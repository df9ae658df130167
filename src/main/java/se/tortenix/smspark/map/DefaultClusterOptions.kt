package se.tortenix.smspark.map

import com.google.android.gms.maps.model.LatLng

open class DefaultClusterOptions : ClusterOptions {

    override val minZoom = 3.0f
    override val maxZoom = 5.0f
    override val markerScale = 0.15
    override val clusterRatio = 0.5
    override val labelOffset = 0.05
    override val densityThreshold = 0.2
    override val maxVisibleMarkers = 100
    override val maxClusterSize = 300

    override val textSize = 5.8f
    override val iconSize = 13.1f
    override val padding = 16.5f
    override val center = DEFAULT_CENTER

    companion object {

        val DEFAULT_CENTER = LatLng(58.737426, 14.882812)
    }
}
