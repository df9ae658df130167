// Stand-in for Google Play services' map UI settings: whether the MapView's drag gesture moves the camera, and
// whether the (never drawn) map toolbar is on.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean gesturesEnabled = true;
    boolean mapToolbarEnabled;

    UiSettings(boolean mapToolbarEnabled) {
        this.mapToolbarEnabled = mapToolbarEnabled;
    }

    /**
     * One flag stands for all gestures here, not one per gesture kind as in Play services.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }
}
