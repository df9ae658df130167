// Stand-in for Google Play services' map-ready callback: MapView.getMapAsync hands the map over through it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
