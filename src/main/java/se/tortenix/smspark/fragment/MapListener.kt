/*
 * Callbacks reporting a picked map location and a possibly null zoom.
 */
package se.tortenix.smspark.fragment

import com.google.android.gms.maps.model.LatLng

interface MapListener {
    fun onLocationPicked(location: LatLng)
    fun onZoomChanged(zoom: Float?)
}
