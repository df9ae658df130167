// Stand-in for Google Play services' ground overlay: an image over bounds that GoogleMap.java keeps until it is
// removed or the map is cleared; nothing draws it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {

    private final Collection<GroundOverlay> owner;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private boolean visible;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's list of overlays. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.owner = owner;
        this.image = options.image;
        this.bounds = options.bounds;
        this.visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "GroundOverlay{" + image + " over " + bounds + ", visible=" + visible + "}";
    }
}
