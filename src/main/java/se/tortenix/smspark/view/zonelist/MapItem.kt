/*
 * Builds a list row holding a non-interactive lite-mode Google map, centred on the given location
 * or on a default centre when there is none. bindView inflates the row, adds a new MapView to the
 * row's holder and sets the camera twice: once in the map options, so the first render is already
 * in place, and once more when the map is ready. Taps are caught by a separate interceptor view
 * and passed on to clickListener.
 */
package se.tortenix.smspark.view.zonelist

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.map.DefaultClusterOptions

/**
 * A null location falls back to the default centre at zoom 5, and clickListener defaults to a
 * listener that does nothing.
 */
class MapItem @JvmOverloads constructor(
    private var location: Location? = null,
    var clickListener: View.OnClickListener = NoOpClickListener
) : ListRowItem {

    private fun toLatLng(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }

    /**
     * Zoom is 15 with a location and 5 without, with tilt and bearing 0 in both cases, and this
     * must match getCameraUpdate.
     */
    private fun getCameraPosition(): CameraPosition {
        val current = location
        return if (current != null) {
            CameraPosition(toLatLng(current), 15f, 0f, 0f)
        } else {
            CameraPosition(DefaultClusterOptions.DEFAULT_CENTER, 5f, 0f, 0.0f)
        }
    }

    /**
     * This gives the same target and zoom as getCameraPosition, applied again in onMapReady after
     * the map has loaded.
     */
    private fun getCameraUpdate(): CameraUpdate {
        val current = location
        return if (current != null) {
            CameraUpdateFactory.newLatLngZoom(toLatLng(current), 15f)
        } else {
            CameraUpdateFactory.newLatLngZoom(DefaultClusterOptions.DEFAULT_CENTER, 5f)
        }
    }

    override fun bindView(view: View?, context: Context, parent: ViewGroup): View {
        // The passed view is ignored, so each bind inflates a new row and creates a new MapView.
        val rowView = LayoutInflater.from(context).inflate(R.layout.listitem_map, parent, false)
        val googleMapOptions = GoogleMapOptions().mapToolbarEnabled(false).camera(getCameraPosition())
        googleMapOptions.liteMode(true)

        val mapView = MapView(context, googleMapOptions)
        val mapHolder = rowView.findViewById<FrameLayout>(ResourceIds.mapHolder)
        mapHolder.addView(mapView)

        // onCreate must run before getMapAsync, and the null bundle means no saved map state is
        // restored.
        mapView.onCreate(null)

        // The map settings below are applied only when the holder's first child is a MapView.
        val mapViewChild = rowView.findViewById<FrameLayout>(ResourceIds.mapHolder).getChildAt(0)
        if (mapViewChild is MapView) {
            mapViewChild.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    googleMap.uiSettings.setMapToolbarEnabled(false)
                    // With gestures off, the map takes no touches, so the list can still scroll.
                    googleMap.uiSettings.setAllGesturesEnabled(false)
                    googleMap.moveCamera(getCameraUpdate())
                }
            })
        }

        // The listener receives the interceptor view, not the view passed to onClick.
        rowView.findViewById<View>(ResourceIds.mapViewClickInterceptor).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickListener.onClick(rowView.findViewById(ResourceIds.mapViewClickInterceptor))
            }
        })
        return rowView
    }

    companion object {
        object NoOpClickListener : View.OnClickListener {
            override fun onClick(v: View?) {}
        }
    }
}
