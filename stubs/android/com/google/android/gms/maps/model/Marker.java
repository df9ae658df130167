// Stand-in for Google Play services' marker: a point that GoogleMap.java keeps (position, texts, icon, visibility)
// until it is removed or the map is cleared; nothing draws it, a tap near it on the MapView clicks it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addMarker; owner is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in the marker options");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", icon=" + icon + ", visible=" + visible
                + ", zIndex=" + zIndex + "}";
    }
}
