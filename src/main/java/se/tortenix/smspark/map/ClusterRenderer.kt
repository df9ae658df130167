/*
 * Customises the library's cluster renderer for ClusterMarkerItem, so icon items appear as markers
 * and polygon items appear as their shapes. When items merge into a cluster, their polygons are
 * hidden and they are flagged as highlighted. When an item renders on its own, these changes are
 * reversed. A hovered or selected feature that ends up in a cluster makes the listener clear its
 * hover zone codes.
 */
package se.tortenix.smspark.map

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import se.tortenix.smspark.R

class ClusterRenderer(context: Context,
                      map: GoogleMap,
                      private var clusteredGeoMap: ClusteredGeoMap,
                      clusterManager: ClusterManager<ClusterMarkerItem>?) : DefaultClusterRenderer<ClusterMarkerItem>(
    context, map, clusterManager) {

    private val clusterColor: Int

    init {
        this.clusterColor = ContextCompat.getColor(context, R.color.cluster_color)
    }

    /**
     * Every cluster bubble gets the same color, whatever its size.
     */
    override fun getColor(clusterSize: Int): Int {
        return clusterColor
    }

    override fun onBeforeClusterRendered(cluster: Cluster<ClusterMarkerItem>, markerOptions: MarkerOptions?) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        for (item in cluster.items) {
            // Polygon items have no marker of their own, so hiding the polygon leaves the cluster
            // bubble as their only visible mark.
            if (item?.icon == null) {
                item?.polygon?.isVisible = false
                item?.isHidden = false
            }
            item?.isHighlighted = true

            // A hovered or selected boundary that ends up inside a cluster clears the selection
            val boundaryFeatureIsRollover =
                item?.geoJsonFeature?.id == clusteredGeoMap.currentPolygon?.id
                    && item?.geoJsonFeature?.id != null

            val boundaryFeatureIsSelected =
                item?.geoJsonFeature?.id == clusteredGeoMap.selectedFeature?.id
                    && item?.geoJsonFeature?.id != null

            // Both checks require a non-null feature id, so an item without an id cannot match
            // when nothing is hovered or selected.
            if (boundaryFeatureIsRollover || boundaryFeatureIsSelected) {
                clusteredGeoMap.listener?.updateHoverZonecodes(null)
            }
        }
    }

    override fun shouldRenderAsCluster(cluster: Cluster<ClusterMarkerItem>): Boolean {
        // Five items stay separate; six or more collapse into one cluster.
        return cluster.size >= 6
    }

    override fun onBeforeClusterItemRendered(item: ClusterMarkerItem?, options: MarkerOptions?) {
        if (item?.icon != null) {
            if (options?.icon == null) {
                options?.icon(item.icon)
                // Anchoring at the icon's center places the middle of the image on the item's
                // position.
                options?.anchor(0.5f, 0.5f)
            }
            item.polygon?.isVisible = false
        } else {
            // For polygon items the marker is suppressed and the polygon shown instead, and
            // isHidden records that suppression.
            options?.visible(false)
            item?.isHidden = true
            item?.polygon?.isVisible = true
        }
        item?.isHighlighted = false
        super.onBeforeClusterItemRendered(item, options)
    }
}
