// Stand-in for Google Play services' map (a renderer in the Play services app, which this machine lacks): it keeps
// what is added to it (markers, polygons, lines, overlays) and its camera, draws nothing, and fires the listeners
// that are set on it: camera move-started, move and idle when the camera is moved or animated (animations end on the
// main looper after their duration) or dragged on the MapView, marker click and map long click from the MapView's
// touches.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 250;
    /** How near (in dp) to a marker a tap clicks it. */
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private int polygonCount;
    private CameraPosition camera;
    private Animation animation;
    private boolean dragging;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        this.uiSettings = new UiSettings(options.mapToolbarEnabled);
        this.camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + polygonCount++, options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polygon, line and overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        groundOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        moveTo(update.apply(camera, width(), height(), density()));
        handler.post(idle);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        // The camera jumps to the target when the delay ends, with a single camera move call,
        // where the real map glides there and calls the listener on each frame.
        animation = new Animation(update.apply(camera, width(), height(), density()), callback);
        // A zero or negative duration runs the move at once here, while the real map throws
        // IllegalArgumentException for a duration that is not positive.
        handler.postDelayed(animation, Math.max(0, durationMs));
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    /** Kept only: this map shows no my-location button to click. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.onMyLocationButtonClickListener = listener;
    }

    /** Kept only: taps on the MapView click markers, not shapes. */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        this.onPolygonClickListener = listener;
    }

    /** Kept only: taps on the MapView click markers, not shapes. */
    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.onPolylineClickListener = listener;
    }

    /** Kept only: this map shows no info windows. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // The MapView's touches.

    /** A drag by (dx, dy) pixels moves the camera's target the opposite way. */
    void drag(float dx, float dy) {
        if (!uiSettings.gesturesEnabled) {
            return;
        }
        if (!dragging) {
            dragging = true;
            startMove(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        LatLng target = getProjection().fromScreen(width() / 2.0 + dx, height() / 2.0 + dy);
        moveTo(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    void endDrag() {
        if (dragging) {
            dragging = false;
            handler.post(idle);
        }
    }

    /**
     * Clicks the nearest visible marker within reach of the tap; unless its listener handles the click, the camera
     * moves to the marker as the real map does.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        // The reach is a fixed circle around the marker's position, not the marker's icon area
        // that the real map tests taps against.
        float reach = MARKER_TOUCH_RADIUS_DP * density();
        Marker nearest = null;
        double nearestDistance = reach;
        for (Marker marker : new ArrayList<>(markers)) {
            if (!marker.isVisible()) {
                continue;
            }
            PointF point = projection.toScreen(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            return;
        }
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(nearest)) {
            animateCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()), null);
        }
    }

    void longPress(float x, float y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** A new move cancels the running animation and the idle that a finished move had posted. */
    private void startMove(int reason) {
        if (animation != null) {
            Animation cancelled = animation;
            animation = null;
            handler.removeCallbacks(cancelled);
            if (cancelled.callback != null) {
                cancelled.callback.onCancel();
            }
        }
        handler.removeCallbacks(idle);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void moveTo(CameraPosition position) {
        camera = position;
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** The MapView's size; before it is laid out, the screen's. */
    private int width() {
        // Falling back to the screen size lets a bounds update work before layout, while the real
        // map throws IllegalStateException for such an update.
        return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    private final class Animation implements Runnable {

        final CameraPosition target;
        final CancelableCallback callback;

        Animation(CameraPosition target, CancelableCallback callback) {
            this.target = target;
            this.callback = callback;
        }

        @Override
        public void run() {
            animation = null;
            moveTo(target);
            if (callback != null) {
                callback.onFinish();
            }
            handler.post(idle);
        }
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {

        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {

        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {

        boolean onMyLocationButtonClick();
    }

    public interface OnPolygonClickListener {

        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {

        void onPolylineClick(Polyline polyline);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
