/*
 * Holds one GeoJsonFeature from the Google Maps Android utility library.
 */
package se.tortenix.smspark.event

import com.google.maps.android.data.geojson.GeoJsonFeature

class GeoJsonFeatureEvent(val geoJsonFeature: GeoJsonFeature)
