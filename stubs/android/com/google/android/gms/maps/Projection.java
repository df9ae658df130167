// Stand-in for Google Play services' map projection: a snapshot of the camera and the map's size that maps between
// screen pixels and the earth with the Web Mercator projection (the world is 256 dp wide at zoom 0 and doubles with
// each zoom level), and gives the region the map shows around the camera.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    /**
     * Only the camera's target and zoom are used; tilt and bearing are ignored, unlike the Play
     * services projection, which accounts for both.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
        this.centerX = unitX(camera.target.longitude) * worldSize;
        this.centerY = unitY(camera.target.latitude) * worldSize;
    }

    /**
     * The region here carries only bounds, while Play services also gives its four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreen(0, 0);
        LatLng southEast = fromScreen(width, height);
        double west = northWest.longitude;
        double east = southEast.longitude;
        if (width >= worldSize) {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, west),
                new LatLng(northWest.latitude, east)));
    }

    PointF toScreen(LatLng point) {
        double dx = unitX(point.longitude) * worldSize - centerX;
        // The shorter way round the world.
        dx = dx - Math.rint(dx / worldSize) * worldSize;
        double dy = unitY(point.latitude) * worldSize - centerY;
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + dy));
    }

    LatLng fromScreen(double x, double y) {
        double worldX = centerX + x - width / 2.0;
        double worldY = Math.max(0, Math.min(worldSize, centerY + y - height / 2.0));
        return new LatLng(latitude(worldY / worldSize), (worldX / worldSize - 0.5) * 360.0);
    }

    /** Longitude as a share of the world's width, 0 at 180 W. */
    static double unitX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double unitY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double unitY) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((unitY - 0.5) * 2 * Math.PI)));
    }
}
