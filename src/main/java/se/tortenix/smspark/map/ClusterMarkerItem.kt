/*
 * Holds one map feature for the clustering library, either as an icon marker or as a polygon. The
 * two constructors leave exactly one of icon and polygonOptions non-null. ClusterRenderer reads
 * icon to choose how to draw the item. While clustering, it also writes polygon visibility,
 * isHighlighted and isHidden.
 */
package se.tortenix.smspark.map

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.data.geojson.GeoJsonFeature

class ClusterMarkerItem : ClusterItem {

    private val position: LatLng
    /**
     * Title and snippet are never assigned, so the library always receives null for both.
     */
    private val title: String? = null
    private val snippet: String? = null
    val icon: BitmapDescriptor?
    val geoJsonFeature: GeoJsonFeature

    val polygonOptions: PolygonOptions?

    override fun getPosition(): LatLng {
        return position
    }

    override fun getTitle(): String? {
        return title
    }

    override fun getSnippet(): String? {
        return snippet
    }

    fun hasIcon(): Boolean {
        return icon != null
    }

    /**
     * Neither constructor sets this, so it stays null until other code assigns it, and the
     * renderer reaches it only through safe calls.
     */
    var polygon: Polygon? = null
    var isHighlighted = false
    var isHidden = false

    constructor(position: LatLng, icon: BitmapDescriptor, geoJsonFeature: GeoJsonFeature) {
        this.position = position
        this.icon = icon
        this.geoJsonFeature = geoJsonFeature
        this.polygonOptions = null
    }

    constructor(position: LatLng, geoJsonFeature: GeoJsonFeature, polygonOptions: PolygonOptions) {
        this.position = position
        this.icon = null
        this.geoJsonFeature = geoJsonFeature
        this.polygonOptions = polygonOptions
    }
}
