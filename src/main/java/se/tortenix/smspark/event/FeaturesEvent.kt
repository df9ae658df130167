package se.tortenix.smspark.event

import com.google.gson.JsonElement

/**
 * The GeoJSON feature collection of the zones around a map position, as the server sent it.
 */
class FeaturesEvent(val features: JsonElement)
