/*
 * Robolectric tests for the map page of ZoneSelectActivity. Each test calls openMap first, which
 * registers an account with the Server, allows location, reports a GPS position and opens the map
 * segment. googleMap then waits for the map's async callback, and kept reads the GoogleMap's
 * private polygon and marker lists by reflection. That lets the tests check which zones are drawn,
 * their stroke and fill, and what is visible at each zoom. The controller that openMap builds is
 * kept in screen so close can tear the activity down before stopping the server.
 */
package se.tortenix.smspark

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.event.ZoneSelectionMethod

/** Zone selection on the map page of ZoneSelectActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ZoneMapTest {
    /**
     * One server per test instance, shared by all helpers; close stops it after every test.
     */
    private val server = Server(0)
    /**
     * Stays null if a test fails before openMap builds the activity; the safe calls in close then
     * skip the lifecycle and only stop the server.
     */
    private var screen: ActivityController<ZoneSelectActivity>? = null

    @After
    fun close() {
        // The activity is run down through pause, stop and destroy before the server goes away.
        screen?.pause()?.stop()?.destroy()
        server.stop()
    }

    /**
     * Pushes a GPS_PROVIDER location through Robolectric's location manager shadow, stamped with
     * the current wall time and a 5 m accuracy.
     */
    private fun locate(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** A registered user at the point opens the zone screen and switches it to the map. */
    private fun openMap(lat: Double, lng: Double): ZoneSelectActivity {
        // Registers the account on the server first, then starts the app pointed at that server's
        // URL with the new account.
        val app = AppHost.start(server.url(), AppHost.registerAccount(server, "0701234567", "198001011234"))
        // Both permissions are granted before setup, so the activity finds location allowed from
        // its first lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The position is reported before the activity exists, so the first location it receives
        // is this point.
        locate(lat, lng)
        val controller = Robolectric.buildActivity(ZoneSelectActivity::class.java).setup()
        screen = controller
        controller.get().findViewById<RadioButton>(R.id.zoneSelectActivitySegmentsMap).performClick()
        // Runs the fragment transaction and posted work queued by the segment click, so the map
        // page exists when the activity is returned.
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    /**
     * The MapView is the first child of the mapsView FrameLayout, so this fails with a cast error
     * if the map page was never shown.
     */
    private fun googleMap(activity: Activity) =
        googleMap(activity.findViewById<FrameLayout>(ResourceIds.mapsView).getChildAt(0) as MapView)

    private fun googleMap(mapView: MapView): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync answers later on the main looper; waitFor polls until the callback has
        // stored the map, which makes the non-null assertion on return hold.
        mapView.getMapAsync { map = it }
        AppHost.waitFor("the map") { map != null }
        return map!!
    }

    /**
     * Reads a private field of GoogleMap by name, so the tests depend on its internal "polygons"
     * and "markers" lists; the unchecked cast trusts the caller's element type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> kept(map: GoogleMap, field: String): List<T> =
        GoogleMap::class.java.getDeclaredField(field).apply { isAccessible = true }.get(map) as List<T>

    private fun hover(activity: Activity) =
        activity.findViewById<TextView>(ResourceIds.zonecode_hover_textview).text.toString()

    /**
     * Keeps the resource colour's RGB and replaces its alpha with the opacity scaled to 0–255,
     * e.g. 0.5 gives 127.5, which rounds to 128 (0x80), and 0.15 gives 38.25, which rounds to 38
     * (0x26).
     */
    private fun color(id: Int, opacity: Double): Int {
        val color = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)
        return (color and 0xFFFFFF) or ((255 * opacity).roundToInt() shl 24)
    }

    /**
     * Blocks until the activity finishes, insists on RESULT_OK, then reads the Zone parcelable
     * from the result intent under its extra key.
     */
    private fun chosen(activity: Activity): Zone {
        AppHost.waitFor("the chosen zone") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getParcelableExtra("zone_search_activity_arg_zone")!!
    }

    /**
     * Reads the selection method from the ParkingSessionState held in the Koin global context,
     * where the activity records how the zone was picked.
     */
    private fun selectionMethod() = GlobalContext.get().get<ParkingSessionState>().zoneSelectionMethod

    @Test
    fun theFirstLocationCentresTheMapAndTheZonesAroundItAreDrawnByOccupancy() {
        val activity = openMap(59.3163, 18.0717)
        val map = googleMap(activity)
        AppHost.waitFor("the zone under the pin") { hover(activity) == "Zone 4101" }

        // The camera is centred exactly on the first reported position, at zoom 16.5.
        assertEquals(LatLng(59.3163, 18.0717), map.cameraPosition.target)
        assertEquals(16.5f, map.cameraPosition.zoom)
        // Polygons are keyed by their tag, which holds the zone code as a string.
        val zones = kept<Polygon>(map, "polygons").associateBy { it.tag }
        assertEquals(setOf("4101", "4102", "4103", "4104", "4105", "4106", "4107", "4108", "4109"), zones.keys)
        assertTrue(zones.values.all { it.isVisible })
        // 4101 under the pin is highlighted; 4107 (28 of 30 taken) is almost full, 4102 (240 of 320) has room
        assertEquals(5f, zones["4101"]!!.strokeWidth)
        assertEquals(color(R.color.color_is_vacant, 0.5), zones["4101"]!!.fillColor)
        assertEquals(3f, zones["4107"]!!.strokeWidth)
        assertEquals(color(R.color.color_is_somewhat_full, 0.15), zones["4107"]!!.fillColor)
        assertEquals(color(R.color.color_is_vacant, 0.15), zones["4102"]!!.fillColor)
        // With zones drawn at this zoom, the message about hidden zones is gone.
        assertEquals(View.GONE, activity.findViewById<View>(ResourceIds.zonesHiddenMessage).visibility)
    }

    @Test
    fun tappingThePinOnAZoneChoosesItAsTheListDoes() {
        val activity = openMap(59.3143, 18.0737)
        AppHost.waitFor("the zone under the pin") { hover(activity) == "Zone 4102" }

        // Tapping the aim overlay picks the zone named in the hover text.
        activity.findViewById<View>(ResourceIds.bigAimLayout).performClick()

        val zone = chosen(activity)
        assertEquals(4102, zone.zoneCode)
        assertEquals("P-hus Medborgarplatsen", zone.location)
        // A pick through the pin is recorded as MAP_PIN, unlike the sheet's MAP_DETAILS below.
        assertEquals(ZoneSelectionMethod.MAP_PIN, selectionMethod())
    }

    @Test
    fun theSheetListsTheZonesThereAndItsRowsShowDetailsOrChoose() {
        // where 4101 and 4109 overlap
        val activity = openMap(59.31655, 18.0722)
        val list = activity.findViewById<ListView>(ResourceIds.zones_list)
        // At the point where 4101 and 4109 overlap, the sheet holds exactly those two zones.
        AppHost.waitFor("the sheet") { list.adapter.count == 2 }
        // Rows are inflated fresh with no view to reuse; their order is not asserted, only the set
        // of codes.
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        assertEquals(setOf("4101", "4109"), rows.map { it.findViewById<TextView>(ResourceIds.zoneCodeTextView).text.toString() }.toSet())
        val row = rows.single { it.findViewById<TextView>(ResourceIds.zoneCodeTextView).text.toString() == "4101" }
        assertEquals("4101", row.findViewById<TextView>(ResourceIds.zoneCodeTextView).text.toString())
        assertEquals("Götgatan 30", row.findViewById<TextView>(ResourceIds.zoneNameTextView).text.toString())
        assertEquals("Stockholms stad", row.findViewById<TextView>(ResourceIds.parkOwnerTextView).text.toString())
        assertEquals("5 of 24 spaces free", row.findViewById<TextView>(ResourceIds.occupantsTextView).text.toString())

        row.performClick()
        // Clicking the row body opens an AlertDialog titled with the zone rather than choosing it.
        AppHost.waitFor("the zone's details") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val details = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Zone 4101", details.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        // Choosing is done by the row's select button, not the row itself.
        row.findViewById<Button>(ResourceIds.selectZoneButton).performClick()
        assertEquals(4101, chosen(activity).zoneCode)
        assertEquals(ZoneSelectionMethod.MAP_DETAILS, selectionMethod())
    }

    @Test
    fun theNextMapOpensWhereTheLastOneSettled() {
        val activity = openMap(59.3163, 18.0717)
        AppHost.waitFor("the zone under the pin") { hover(activity) == "Zone 4101" }

        // the device moves on, and the activity makes its map page anew
        locate(59.3178, 18.05)
        // commitNow removes the old map fragment at once, so showMapFragment cannot find it and
        // must build a new one.
        activity.supportFragmentManager.run { beginTransaction().remove(findFragmentByTag("FragmentMap")!!).commitNow() }
        activity.showMapFragment(false)
        ShadowLooper.idleMainLooper()

        val map = googleMap(activity)
        AppHost.waitFor("the zone under the pin") { hover(activity) == "Zone 4101" }
        // The new map opens on the first position, not the latest one.
        assertEquals(LatLng(59.3163, 18.0717), map.cameraPosition.target)
        assertEquals(16.5f, map.cameraPosition.zoom)
    }

    @Test
    fun zonesCloseTogetherClusterAsTheMapZoomsOutAndHideBelowTheZoneZoom() {
        // the eight street zones in Huddinge
        val map = googleMap(openMap(59.2190, 17.9460))
        // Each poll advances the main looper by 100 ms, so camera-idle callbacks and delayed
        // redraws get to run between checks.
        fun settled(condition: () -> Boolean) = AppHost.waitFor("the map") {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            condition()
        }
        fun zoomTo(zoom: Float) = map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.2190, 17.9460), zoom))
        // At the opening zoom of 16.5 all eight street zones are drawn.
        settled { kept<Polygon>(map, "polygons").count { it.isVisible } == 8 }
        zoomTo(13.5f)
        // At 13.5 the eight zones fold into one visible cluster marker and every polygon is
        // hidden.
        settled { kept<Marker>(map, "markers").count { it.isVisible } == 1 && kept<Polygon>(map, "polygons").none { it.isVisible } }

        zoomTo(15f)
        // At 15 the cluster marker hides and the eight polygons show again.
        settled { kept<Marker>(map, "markers").none { it.isVisible } && kept<Polygon>(map, "polygons").count { it.isVisible } == 8 }

        zoomTo(12f)
        // At 12 the lists are emptied outright rather than hidden.
        settled { kept<Polygon>(map, "polygons").isEmpty() && kept<Marker>(map, "markers").isEmpty() }
    }
}
