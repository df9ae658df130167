package se.tortenix.smspark.map

import com.google.android.gms.maps.model.LatLng

interface ClusterOptions {

    val minZoom: Float
    val maxZoom: Float
    val markerScale: Double
    val maxClusterSize: Int
    val maxVisibleMarkers: Int
    val clusterRatio: Double
    val densityThreshold: Double
    val labelOffset: Double
    val iconSize: Float
    val textSize: Float
    val padding: Float
    val center: LatLng
}
