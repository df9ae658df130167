/*
 * Holds one GeoJsonFeature, the same shape as GeoJsonFeatureEvent but a separate type.
 */
package se.tortenix.smspark.event

import com.google.maps.android.data.geojson.GeoJsonFeature

class GeoJsonFeatureSelectedEvent(val geoJsonFeature: GeoJsonFeature)
