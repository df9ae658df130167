package se.tortenix.smspark.map

import android.content.Context
import b.h.e.a_2
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import se.tortenix.smspark.R

class ClusterRenderer(context: Context,
                      map: GoogleMap,
                      private var clusteredGeoMap: ClusteredGeoMap,
                      clusterManager: c.c.b.a.i.c_2<ClusterMarkerItem>?) : c.c.b.a.i.e.b_2<ClusterMarkerItem>(
    context, map, clusterManager) {

    private val clusterColor: Int

    init {
        this.clusterColor = a_2.c(context, R.color.cluster_color)
    }

    override fun B(clusterSize: Int): Int {
        return clusterColor
    }

    override fun I(cluster: c.c.b.a.i.a_2<ClusterMarkerItem>, markerOptions: com.google.android.gms.maps.model.e_2?) {
        super.I(cluster, markerOptions)
        for (item in cluster.a()) {
            if (item?.icon == null) {
                item?.marker?.h(false)
                item?.isHidden = false
            }
            item?.isHighlighted = true

            // A hovered or selected boundary that ends up inside a cluster clears the selection
            val boundaryFeatureIsRollover =
                item?.geoJsonFeature?.b() == clusteredGeoMap.hoverFeature?.b()
                    && item?.geoJsonFeature?.b() != null

            val boundaryFeatureIsSelected =
                item?.geoJsonFeature?.b() == clusteredGeoMap.selectedFeature?.b()
                    && item?.geoJsonFeature?.b() != null

            if (boundaryFeatureIsRollover || boundaryFeatureIsSelected) {
                clusteredGeoMap.listener?.onFeatureSelected(null)
            }
        }
    }

    override fun J(cluster: c.c.b.a.i.a_2<ClusterMarkerItem>): Boolean {
        return cluster.c() >= 6
    }

    override fun F(item: ClusterMarkerItem?, options: MarkerOptions?) {
        if (item?.icon != null) {
            if (options?.icon == null) {
                options?.icon(item.icon)
                options?.anchor(0.5f, 0.5f)
            }
            item.marker?.h(false)
        } else {
            options?.visible(false)
            item?.isHidden = true
            item?.marker?.h(true)
        }
        item?.isHighlighted = false
        super.F(item, options)
    }
}
