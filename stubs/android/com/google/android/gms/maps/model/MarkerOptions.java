// Stand-in for Google Play services' marker options: the settings a marker is added to the map with (GoogleMap.java
// keeps the markers; nothing draws them).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float alpha = 1f;
    float anchorU = 0.5f;
    float anchorV = 1f;
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0f;
    float rotation;
    boolean draggable;
    boolean flat;
    boolean visible = true;

    public MarkerOptions() {
    }

    /**
     * Play services' MarkerOptions throws IllegalArgumentException when given a null position.
     * This stub stores the null, and the Marker constructor rejects it when the marker is added.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }
}
