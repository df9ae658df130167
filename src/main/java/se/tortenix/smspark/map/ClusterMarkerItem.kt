package se.tortenix.smspark.map

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.h_2
import com.google.android.gms.maps.model.i
import com.google.maps.android.data.geojson.a_2

class ClusterMarkerItem : c.c.b.a.i.b_2 {

    private val position: LatLng
    private val title: String? = null
    private val snippet: String? = null
    val icon: BitmapDescriptor?
    val geoJsonFeature: a_2

    val polygonOptions: i?

    override fun f(): LatLng {
        return position
    }

    override fun getTitle(): String? {
        return title
    }

    override fun w(): String? {
        return snippet
    }

    fun hasIcon(): Boolean {
        return icon != null
    }

    var marker: h_2? = null
    var isHighlighted = false
    var isHidden = false

    constructor(position: LatLng, icon: BitmapDescriptor, geoJsonFeature: a_2) {
        this.position = position
        this.icon = icon
        this.geoJsonFeature = geoJsonFeature
        this.polygonOptions = null
    }

    constructor(position: LatLng, geoJsonFeature: a_2, polygonOptions: i) {
        this.position = position
        this.icon = null
        this.geoJsonFeature = geoJsonFeature
        this.polygonOptions = polygonOptions
    }
}
