// Stand-in for Google Play services' polygon: a shape that GoogleMap.java keeps (outline, holes, colours, stroke,
// visibility, tag) until it is removed or the map is cleared; nothing draws it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final String id;
    private final Collection<Polygon> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private int fillColor;
    /**
     * This stays as the options gave it, because this stub has no setStrokeColor. Play services'
     * Polygon does offer that setter.
     */
    private final int strokeColor;
    private float strokeWidth;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addPolygon; owner is the map's list of polygons. */
    public Polygon(String id, PolygonOptions options, Collection<Polygon> owner) {
        this.id = id;
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Polygon{" + id + ", tag=" + tag + ", " + points.size() + " points, " + holes.size() + " holes, fill #"
                + Integer.toHexString(fillColor) + ", stroke #" + Integer.toHexString(strokeColor) + " " + strokeWidth
                + ", zIndex=" + zIndex + ", visible=" + visible + ", clickable=" + clickable + "}";
    }
}
