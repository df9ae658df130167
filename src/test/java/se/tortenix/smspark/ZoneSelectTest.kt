/*
 * Robolectric tests for the list side of ZoneSelectActivity: typed code search, nearby zones by
 * distance, grouping under a parent zone, recent zones, handing a choice back to ParkingActivity
 * and the distance text. Each test starts the app against its own Server. Lists are read through
 * rows and texts, which flatten every adapter row into one string of its visible texts, so
 * assertions compare whole rows. moveTo reports GPS positions whose elapsed-realtime stamps grow
 * by 10 s per call. logged reads analytics events from ShadowLog under the AnalyticsTracker tag.
 */
package se.tortenix.smspark

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.ZoneDao
import se.tortenix.smspark.event.GetNearbyZonesEvent
import se.tortenix.smspark.util.location.LocationUtils
import se.tortenix.smspark.view.FormTextView
import java.util.concurrent.TimeUnit

/**
 * With LazyApplication on, Robolectric creates the Application only when something first asks for
 * it, which the tests do through start.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ZoneSelectTest {
    private val server = Server(0)

    @After
    fun stop() = server.stop()

    /**
     * Registers an account on the server and starts the app against its URL; location stays off
     * and not granted unless the caller changes it.
     */
    private fun start() = AppHost.start(server.url(), AppHost.registerAccount(server, "0701234567", "198001011234"))

    /** The app with the location allowed and on. */
    private fun startLocated() = start().also {
        // Permission alone is not enough for the nearby list: the GPS provider is also switched
        // on.
        shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(it.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Counts reported positions in this test; JUnit makes a new instance per test, so it starts
     * again at zero.
     */
    private var fixes = 0L

    /** A new fix, 10 s after the last one (the location request asks for at most one in 5 s). */
    private fun moveTo(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            // The stamp is elapsed realtime, not wall time: the first call gives 10 s, the third
            // 30 s, whatever the real clock says.
            it.elapsedRealtimeNanos = TimeUnit.SECONDS.toNanos(10 * ++fixes)
        })
    }

    private fun open() = AppHost.follow(Intent(RuntimeEnvironment.getApplication(), ZoneSelectActivity::class.java))

    /** Each row of a list as its shown texts joined by "|". */
    private fun rows(list: ListView): List<String> =
        (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).joinToString("|") }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE drops out together with its
     * children, while an empty TextView still yields an empty string.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> listOf()
    }

    /** Taps the code field (which opens the search list over the zones) and types the code. */
    private fun type(activity: Activity, code: String) = activity.findViewById<EditText>(R.id.zoneSearchTextView).run {
        // Focus comes before the text, since the focus is what brings up the search list.
        requestFocus()
        setText(code)
    }

    /**
     * Matches by message prefix, because tracked messages carry their properties after the event
     * name.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").filter { it.msg.startsWith(event) }

    @Test
    fun theListMapChoiceIsKeptAndBackAndUpLogAndClose() {
        start()
        val activity = open()
        val map = activity.findViewById<View>(R.id.zoneSelectActivityContainerMap)
        // The list page is the default, so the map container starts invisible.
        assertEquals(View.INVISIBLE, map.visibility)

        activity.findViewById<View>(R.id.zoneSelectActivitySegmentsMap).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, map.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.zoneSelectActivityContainerList).visibility)
        // The home item stands for the up arrow in the action bar.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)

        val again = open()
        // The second screen reopens on the map, so the last segment choice outlives the first
        // activity.
        assertTrue(again.findViewById<RadioButton>(R.id.zoneSelectActivitySegmentsMap).isChecked)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.zoneSelectActivityContainerMap).visibility)
        again.onBackPressed()
        assertTrue(again.isFinishing)
        // Up and back each log the same event, which makes two entries.
        assertEquals(2, logged("Select Zone: Tapped Back On Select Zone Screen").size)
    }

    @Test
    fun aTypedCodeShowsItsZoneAndDoneConfirmsOnlyTheZoneFoundForIt() {
        start()
        val activity = open()
        val search = activity.findViewById<ListView>(R.id.searchZoneList)
        type(activity, "4105")
        // Only the end of the row is checked: the zone code and its address.
        AppHost.waitFor("zone 4105") { rows(search).singleOrNull()?.endsWith("|4105|Ringvägen 100, Stockholm") == true }
        assertEquals(View.VISIBLE, search.visibility)

        type(activity, "410")
        // "410" finds no zone of its own, so GO leaves the screen open.
        activity.findViewById<EditText>(R.id.zoneSearchTextView).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertFalse(activity.isFinishing)

        type(activity, "4105")
        activity.findViewById<EditText>(R.id.zoneSearchTextView).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(4105, shadowOf(activity).resultIntent.getParcelableExtra<Zone>("zone_search_activity_arg_zone")!!.zoneCode)
    }

    @Test
    fun anUnknownCodeShowsTheEmptyResultAndNoNetworkItsState() {
        val app = start()
        val activity = open()
        val search = activity.findViewById<ListView>(R.id.searchZoneList)
        type(activity, "9999")
        AppHost.waitFor("the empty result") {
            // The empty result is the missing-zone text formatted with 9999, followed by the hint
            // to try another zone.
            rows(search) == listOf(app.getString(R.string.zone_x_missing, 9999) + "|" + app.getString(R.string.try_another_zone))
        }

        // With the server stopped, the next search cannot reach it and the row turns into the
        // no-network message with a retry question.
        server.stop()
        type(activity, "4101")
        AppHost.waitFor("no network") {
            rows(search) == listOf(app.getString(R.string.no_internet) + "|" + app.getString(R.string.retry_question))
        }
    }

    @Test
    fun aCodeThatIsNoNumberSearchesNothing() {
        start()
        val activity = open()
        val search = activity.findViewById<ListView>(R.id.searchZoneList)
        // "4105x" has a letter, and "99999999999" has eleven digits, above Int.MAX_VALUE of
        // 2147483647.
        for (code in listOf("4105x", "99999999999")) {
            // Each round first fills the list with one row for 4101, so the count of zero below
            // shows the bad code clearing it, not a search that never ran.
            type(activity, "4101")
            AppHost.waitFor("a search for 4101") { search.adapter.count == 1 }
            type(activity, code)
            AppHost.waitFor("no search for $code") { search.adapter.count == 0 }
        }
    }

    @Test
    fun nearbyZonesAskForThePermissionThenTheSettingsAndListTheZonesByDistance() {
        val app = start()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both providers off, the third row asks for location instead of listing zones.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val screen = Robolectric.buildActivity(ZoneSelectActivity::class.java).setup()
        val list = screen.get().findViewById<ListView>(R.id.zoneList)
        assertEquals(app.getString(R.string.request_enable_location) + "|" + app.getString(R.string.click_here_navigation), rows(list)[2])

        list.adapter.getView(2, null, list).performClick()
        val request = shadowOf(screen.get()).lastRequestedPermission
        // Only fine location is requested, under request code 1503.
        assertEquals(1503, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // the permission screen covers the list; the user allows, and the answer comes back
        screen.pause()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric shows no permission screen, so the test delivers the grant by calling the
        // activity's result method.
        screen.get().onRequestPermissionsResult(1503, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.activate_location), shadowOf(dialog).message)
        // Clearing earlier starts makes nextStartedActivity below the one started by the dialog's
        // positive button.
        shadowOf(app).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // location turned on in the settings, back to the list at P-hus Medborgarplatsen
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The activity resumes before the position arrives, so the location update reaches the
        // resumed screen.
        screen.resume()
        moveTo(59.3143, 18.0737)
        // Six rows are the two leading rows plus four zones, nearest first.
        AppHost.waitFor("the nearby zones") { rows(list).size == 6 }
        assertEquals(listOf(
            "0 m|4102|P-hus Medborgarplatsen, Stockholm",
            "200 m|4101|Götgatan 30, Stockholm",
            "250 m|4109|Götgatan 32, Stockholm",
            "400 m|4104|Katarina Bangata 40, Stockholm"), rows(list).drop(2))
    }

    @Test
    fun childZonesAreGroupedUnderTheirParentZone() {
        val app = startLocated()
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.zoneList)
        // in Eriksdalshallen's visitor parking (4107), whose parent 4106 is farther away
        moveTo(59.3060, 18.0645)
        // The wait ends once the third row names 4106, since the group row is built only after the
        // nearby zones arrive.
        AppHost.waitFor("the nearby zones") { rows(list).size > 2 && rows(list)[2].contains("4106") }
        assertEquals("0 m|" + app.getString(R.string.many_alternatives, "Eriksdalshallen") + "|Zones: 4106, 4107", rows(list)[2])

        // a tap opens the group: one row per zone, the parent first
        val group = list.adapter.getView(2, null, list)
        group.performClick()
        // Dropping the first text skips the group's distance, and empty texts from blank views are
        // filtered out.
        assertEquals(listOf("4106", "Eriksdalshallen, Stockholm", "4107", "Eriksdalshallen besöksparkering, Stockholm"),
            texts(group).drop(1).filter { it.isNotEmpty() })
        // the list reuses the opened row's view for the next binding: it shows the closed group again
        assertEquals(rows(list)[2], texts(list.adapter.getView(2, group, list)).joinToString("|"))
    }

    @Test
    fun nearbyZonesAreAskedAtMostOnceInThreeSeconds() {
        startLocated()
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.zoneList)
        var asked = 0
        // An Otto subscriber on the app bus counts every GetNearbyZonesEvent posted while it is
        // registered.
        val counter = object {
            @Subscribe
            fun on(event: GetNearbyZonesEvent) {
                asked++
            }
        }
        BusProvider.getBus().register(counter)
        try {
            moveTo(59.3143, 18.0737)
            AppHost.waitFor("the zones near 4102") { rows(list).getOrNull(2) == "0 m|4102|P-hus Medborgarplatsen, Stockholm" }
            moveTo(59.3163, 18.0717)
            // The second position comes within three seconds: the list only re-measures the zones
            // it has, so 4101 drops to 0 m as the fourth row and no new request is counted.
            AppHost.waitFor("the distances from 4101") { rows(list)[3] == "0 m|4101|Götgatan 30, Stockholm" }
            assertEquals(1, asked)

            // Real time must pass the three-second window, so the test sleeps 3.1 s instead of
            // advancing the looper.
            Thread.sleep(3100)
            moveTo(59.3163, 18.0717)
            AppHost.waitFor("the zones near 4101") { rows(list)[2] == "0 m|4101|Götgatan 30, Stockholm" }
            assertEquals(2, asked)
        } finally {
            // Unregistering in finally keeps the counter off the bus even when an assertion fails.
            BusProvider.getBus().unregister(counter)
        }
    }

    @Test
    fun recentZonesAreTheZonesUsedBefore() {
        val app = start()
        val activity = open()
        type(activity, "4101")
        val search = activity.findViewById<ListView>(R.id.searchZoneList)
        AppHost.waitFor("zone 4101") { rows(search).singleOrNull()?.endsWith("|4101|Götgatan 30, Stockholm") == true }
        // Tapping a search row chooses the zone; the wait below shows it was stored as a
        // favourite.
        search.adapter.getView(0, null, search).performClick()
        val zones = ZoneDao(SmsparkDatabaseHelper.getInstance(app).writableDatabase)
        AppHost.waitFor("4101 stored") { zones.getByZoneCode(4101)?.isFavorite == true }

        val list = open().findViewById<ListView>(R.id.zoneList)
        AppHost.waitFor("the recent zones") { rows(list).size > 3 }
        // The recent zone shows "– km" because this test never allowed location, so it has no
        // distance.
        assertEquals(listOf(app.getString(R.string.recent_zones_title), "– km|4101|Götgatan 30, Stockholm"), rows(list).takeLast(2))
    }

    @Test
    fun aChosenZoneGoesBackToTheParkingTabIsStoredAndLogged() {
        val app = start()
        val parking = Robolectric.buildActivity(ParkingActivity::class.java, ParkingActivityLauncher.createStartIntent(app)).setup()
        parking.get().findViewById<View>(R.id.zoneText).performClick()
        ShadowLooper.idleMainLooper()
        // The zone field's click starts ZoneSelectActivity; its intent is kept so the result can
        // be paired with it later.
        val request = shadowOf(app).nextStartedActivity
        // The parking screen is paused and stopped as if covered by the zone screen.
        parking.pause().stop()

        val activity = AppHost.follow(request)
        type(activity, "4105")
        val search = activity.findViewById<ListView>(R.id.searchZoneList)
        AppHost.waitFor("zone 4105") { rows(search).singleOrNull()?.endsWith("|4105|Ringvägen 100, Stockholm") == true }
        search.adapter.getView(0, null, search).performClick()
        assertTrue(activity.isFinishing)

        // Restart, result, then resume follows the order in which Android returns to an activity
        // waiting for a result.
        parking.restart()
        shadowOf(parking.get()).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        parking.resume()
        assertEquals("4105", parking.get().findViewById<FormTextView>(R.id.zoneText).text)
        val zones = ZoneDao(SmsparkDatabaseHelper.getInstance(app).writableDatabase)
        // The stored zone must be a favourite with a last-used time greater than zero.
        AppHost.waitFor("4105 stored") { zones.getByZoneCode(4105)?.let { it.isFavorite && it.lastUsedTimestamp > 0 } == true }
        // Exactly one Selected Zone event is logged, naming the search result as its source and
        // the zone code.
        assertTrue(logged("Select Zone: Selected Zone").single().msg.startsWith("Select Zone: Selected Zone {Source=Search Result, Zonecode=4105"))
    }

    @Test
    fun theDistanceTextIsRoundedCoarserTheFartherItIs() {
        val app = AppHost.start("")
        // Formats a distance in metres with the app's resources.
        val text = { metres: Float -> LocationUtils.formatDistance(metres, app) }
        // Shorter distances round to metres and longer ones to kilometres, more coarsely as they
        // grow: 10 m shows as 25 m, 260 as 250 m, 1234 as 1.2 km, 1960 as 2 km, 14600 as 15 km and
        // 25000 as 30 km.
        assertEquals(listOf("0 m", "25 m", "250 m", "1.2 km", "2 km", "15 km", "30 km"),
            listOf(0f, 10f, 260f, 1234f, 1960f, 14600f, 25000f).map(text))
        // With no location, the distance reads "– km".
        assertEquals("– km", LocationUtils.describeDistance(null, Zone(4101), app))
    }
}
