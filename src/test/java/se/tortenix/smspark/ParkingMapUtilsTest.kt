/*
 * Checks the map's rules against layers built from hand-written square zones. Each layer passes
 * through GeoJsonMapper.parseLayer before hit testing, as on the map. filterFeaturesAt must
 * respect hole rings, and getFeatureFillColor picks a colour from the occupants and
 * maximum_occupants properties, then applies the given alpha.
 */
package se.tortenix.smspark

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.tortenix.smspark.map.GeoJsonMapper
import se.tortenix.smspark.util.ParkingMapUtils

/** The map's rules: which zones a point hits, and the colours of the zones by occupancy. */
@RunWith(RobolectricTestRunner::class)
class ParkingMapUtilsTest {

    /** A square zone from (south, west), with an optional hole ring. */
    private fun zone(id: String, south: Double, west: Double, size: Double, hole: String = ""): String {
        // North and east edges; coordinates are written longitude first, as GeoJSON orders them,
        // and the ring closes on its first point.
        val (n, e) = south + size to west + size
        return """{"type":"Feature","id":"$id","properties":{"id":"$id"},"geometry":{"type":"Polygon",
            "coordinates":[[[$west,$south],[$e,$south],[$e,$n],[$west,$n],[$west,$south]]$hole]}}"""
    }

    /**
     * The layer is built with no map, since only its features are read.
     */
    private fun layer(vararg zones: String) =
        GeoJsonLayer(null, JSONObject("""{"type":"FeatureCollection","features":[${zones.joinToString(",")}]}"""))

    /**
     * Returns the ids of the zones whose polygons contain the point.
     */
    private fun hits(layer: GeoJsonLayer, lat: Double, lng: Double) =
        ParkingMapUtils.filterFeaturesAt(LatLng(lat, lng), layer).map { it.id }

    @Test
    fun aPointHitsEveryZoneAroundItButNotOnesWithAHoleThere() {
        val app = AppHost.start("")
        val layer = layer(
            zone("A", 0.0, 0.0, 2.0, hole = ",[[0.2,0.2],[0.4,0.2],[0.4,0.4],[0.2,0.4],[0.2,0.2]]"),
            zone("B", 1.0, 1.0, 2.0))
        // as the map reads them: every zone drawn at z-index 1
        GeoJsonMapper().parseLayer(app, layer)

        // (0.5, 0.5) lies in A outside its hole, and B starts only at 1.0.
        assertEquals(listOf("A"), hits(layer, 0.5, 0.5))
        // Sorted, since the test does not rely on the order of hits where A and B overlap.
        assertEquals(listOf("A", "B"), hits(layer, 1.5, 1.5).sorted())
        // A point in A's hole ring hits nothing, even though it lies inside A's outer square.
        assertEquals(emptyList<String>(), hits(layer, 0.3, 0.3))
        assertEquals(emptyList<String>(), hits(layer, 5.0, 5.0))
    }

    @Test
    fun zonesAreColouredByHowFullTheyAre() {
        val app = AppHost.start("")
        // Builds a feature with only the given properties; a null leaves that key out entirely.
        fun fill(occupants: Int?, maximum: Int?, color: String? = "#1565C0"): Int {
            val properties = HashMap<String, String>()
            occupants?.let { properties["occupants"] = "$it" }
            maximum?.let { properties["maximum_occupants"] = "$it" }
            color?.let { properties["color"] = it }
            return ParkingMapUtils.getFeatureFillColor(app, GeoJsonFeature(null, "z", properties, null), 0.15)
        }
        // The alpha 38 matches the 0.15 passed to getFeatureFillColor, since 0.15 × 255 = 38.25,
        // truncated.
        fun faded(color: Int) = Color.argb(38, Color.red(color), Color.green(color), Color.blue(color))
        fun colour(id: Int) = faded(ContextCompat.getColor(app, id))

        // 31 or 30 of 30 count as almost full, 27 of 30 as somewhat full and 26 of 30 as vacant.
        assertEquals(colour(R.color.color_is_almost_full), fill(31, 30))
        assertEquals(colour(R.color.color_is_almost_full), fill(30, 30))
        assertEquals(colour(R.color.color_is_somewhat_full), fill(27, 30))
        assertEquals(colour(R.color.color_is_vacant), fill(26, 30))
        // no one parked or no capacity known: the zone's own colour, else blue
        assertEquals(faded(0x1565C0), fill(0, 30))
        assertEquals(faded(0x1565C0), fill(5, null))
        // With no colour property either, the fill falls back to 0x0000FF.
        assertEquals(faded(0x0000FF), fill(5, null, null))
    }
}
