// Stand-in for Google Play services' map view (the map renderer lives in the Play services app, which this machine
// lacks): a plain land-coloured view that makes its GoogleMap in onCreate, hands it out through getMapAsync on the
// main looper, and passes its touches on to the map: a drag moves the camera, a tap clicks the marker under it, a
// long press long-clicks the map (a lite-mode map takes no touches).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub lacks onStart, onStop, onSaveInstanceState and onLowMemory, which the real view has
 * and expects its host to forward.
 */
public class MapView extends FrameLayout {

    private static final int LAND_COLOR = 0xFFE8E4DA;

    private final GoogleMapOptions options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final GestureDetector gestures;
    private GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options != null ? options : new GoogleMapOptions();
        setBackgroundColor(LAND_COLOR);
        // Only scroll, tap and long press are passed on to the map, so the real map's pinch,
        // double-tap zoom, rotate and tilt gestures do nothing here.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.drag(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(e.getX(), e.getY());
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this, options);
            for (OnMapReadyCallback callback : waiting) {
                deliver(callback);
            }
            waiting.clear();
        }
    }

    /** Nothing is drawn here, so there is nothing to start, stop or release. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** The callback gets the map on the main looper once onCreate has made it. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || options.liteMode) {
            return super.onTouchEvent(event);
        }
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            map.endDrag();
        }
        return true;
    }
}
