// Stand-in for Google Play services' tile source (android-maps-utils' heat map implements it); this map draws no
// tiles, so nothing asks it for any.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
