// Stand-in for Google Play services' camera update: a new target (with or without a zoom), or bounds to fit into
// the map with a padding; GoogleMap.java turns it into a camera position for the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            float newZoom = zoom != null ? GoogleMap.clampZoom(zoom) : current.zoom;
            return new CameraPosition(target, newZoom, current.tilt, current.bearing);
        }
        // Fit the bounds' Mercator box, less the padding on each side, into the map.
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = (((east - west) % 360.0) + 360.0) % 360.0 / 360.0;
        double northY = Projection.unitY(bounds.northeast.latitude);
        double southY = Projection.unitY(bounds.southwest.latitude);
        double spanY = southY - northY;
        double tileSize = Projection.TILE_SIZE_DP * density;
        double fitWidth = Math.max(1, width - 2 * padding);
        double fitHeight = Math.max(1, height - 2 * padding);
        double zoomX = spanX > 0 ? log2(fitWidth / (spanX * tileSize)) : GoogleMap.MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(fitHeight / (spanY * tileSize)) : GoogleMap.MAX_ZOOM;
        float newZoom = GoogleMap.clampZoom((float) Math.min(zoomX, zoomY));
        LatLng center = new LatLng(Projection.latitude((northY + southY) / 2), west + spanX * 180.0);
        return new CameraPosition(center, newZoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
