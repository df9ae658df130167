/*
 * Drives the parking start screen end to end against a local server. Each test registers an
 * account on that server and posts vehicle ABC123, starts the app through AppHost and launches
 * MainActivity. It then keeps the ParkingActivity that MainActivity starts. Helpers act as the
 * user: they fake the result of the vehicle or zone picker, swipe the time picker, tap start and
 * close dialogs, idling the main looper after each step so queued work runs. Outcomes are read
 * from the views, the latest dialog, the AnalyticsTracker log tag and the server's parking list,
 * fetched with the same app code.
 */
package se.tortenix.smspark

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.greenrobot.eventbus.EventBus
import se.tortenix.server.Server
import se.tortenix.smspark.event.ZoneEvent
import se.tortenix.smspark.api.model.LongTerm
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.ZoneRestriction
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.ZoneDao
import se.tortenix.smspark.event.ZoneRestrictionEvent
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.view.FormTextView
import se.tortenix.smspark.view.timepicker.TimeSwipeView

@RunWith(RobolectricTestRunner::class)
class StartParkingTest {
    /**
     * Each test gets its own server, and stop shuts it down after the test whether it passed or
     * failed.
     */
    private val server = Server(0)
    /**
     * Set by open and appended by call to every request, so call cannot run before open has
     * registered the account.
     */
    private lateinit var appCode: String
    private lateinit var screen: ActivityController<ParkingActivity>
    private lateinit var activity: ParkingActivity

    @After
    fun stop() = server.stop()

    /** A user who pays by invoice and has the vehicle ABC123 opens the app as the launcher does. */
    private fun open(socsec: String = "198001011234", link: String? = null, device: () -> Unit = {}) {
        appCode = AppHost.registerAccount(server, "+46701234567", socsec)
        call("POST", "vehicles", """{"regnum":"ABC123","name":"Volvon","vehicle_type":"sedan"}""")
        val app = AppHost.start(server.url(), appCode)
        // Runs after the app has started and before any screen exists, so permissions and
        // locations it sets are already in place when the main screen first asks for them.
        device()
        // A link becomes a VIEW intent aimed straight at MainActivity. Without a link, the
        // launcher intent is used, as a tap on the icon would.
        launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(app, MainActivity::class.java) }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** MainActivity routes the intent to the main screen, which stays open here. */
    private fun launch(intent: Intent) {
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // nextStartedActivity takes the intent MainActivity started, so any extras it built from
        // the link reach ParkingActivity unchanged.
        screen = Robolectric.buildActivity(ParkingActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        activity = screen.get()
        // Runs whatever the screen posted during setup before the test reads it.
        ShadowLooper.idleMainLooper()
    }

    private fun call(method: String, path: String, body: String? = null): String {
        // The app code is added as a query parameter, joined with & when the path already has a
        // query. For example, parkings?selection=present becomes
        // parkings?selection=present&app_code= followed by the code.
        val c = URL(server.url() + path + (if ('?' in path) "&" else "?") + "app_code=" + appCode).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept-Language", "en")
        if (body != null) {
            c.doOutput = true
            // A body starting with a brace is sent as JSON, anything else as form fields, as in
            // the parking/start call with zonecode, regnum and time.
            c.setRequestProperty("Content-Type", if (body.startsWith("{")) "application/json" else "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws when reading the body of an error status, so a refused request
        // fails the test right here.
        return c.inputStream.use { String(it.readAllBytes()) }
    }

    /**
     * Generic so each caller names the view type it expects; a wrong type fails as a cast where
     * the value is used.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Taps the field; the screen it opens covers this one until it returns its result, as that
     * screen does, and this one comes back.
     */
    private fun choose(field: Int, result: Intent) {
        view<View>(field).performClick()
        ShadowLooper.idleMainLooper()
        // The tap must have started a screen for a result; its intent is kept because the result
        // has to answer that same request.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Pausing, stopping and restarting mirrors the screen being covered by the picker, so the
        // result arrives in the same lifecycle state as on a device.
        screen.pause().stop().restart()
        // Robolectric finds the request code by matching this intent against the one the screen
        // started.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        screen.resume()
        ShadowLooper.idleMainLooper()
    }

    private fun chooseVehicle() = choose(R.id.vehicleText,
            Intent().putExtra(SelectVehicleActivity.EXTRA_VEHICLE_KEY, Vehicle("ABC123", "Volvon")))

    private fun chooseZone(code: Int) = choose(R.id.zoneText,
            Intent().putExtra("zone_search_activity_arg_zone", Gson().fromJson(call("GET", "zone/$code"), Zone::class.java)))

    /** Swipes the time picker sideways by the given pixels and lets it come to rest. */
    private fun swipe(pixels: Float) {
        val swipe = view<TimeSwipeView>(R.id.timeSwipeView)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // A down at x 100, then a move and an up at 100 plus pixels, each 500 ms later, so the
            // gesture reads as a slow drag. A negative value drags left.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500L * i, action, 100f + if (i > 0) pixels else 0f, 30f, 0))
        }
        // One second of looper time lets the picker settle before its texts are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun start() {
        view<View>(R.id.startParkingButton).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun awaitReceipt() = AppHost.waitFor("the receipt") {
        // Done once the latest dialog holds a receiptTitle view; a null latest dialog just means
        // not yet.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.receiptTitle) != null
    }

    /**
     * Reads from the most recent dialog, whichever screen opened it.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * Each analytics message begins with the event name and a space. The prefix therefore keeps
     * Started Parking Successfully apart from Started Parking Unsuccessfully.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.filter { it.startsWith("$event ") }

    @Test
    fun aParkingStartsWithVehicleZoneAndTimeAndItsReceiptShowsOnTheTicketsTab() {
        open()
        chooseVehicle()
        assertEquals("ABC123", view<FormTextView>(R.id.vehicleText).text)
        chooseZone(4101)
        assertEquals("4101", view<FormTextView>(R.id.zoneText).text)
        // A 125 pixel drag is the one that the time-limit test shows as 1 h 0 min.
        swipe(125f)
        start()
        awaitReceipt()

        // the progress dialog came and went
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single().isShowing)
        assertEquals("ABC123", dialogText(R.id.regnr))
        assertTrue(dialogText(R.id.zone).startsWith("4101"))
        // After the receipt, the pager has moved to page 1.
        assertEquals(1, view<ViewPager>(R.id.parkingViewPager).currentItem)
        assertTrue(call("GET", "parkings?selection=present").contains("\"zonecode\":4101"))
        // 12.5 is the amount of the zone's 12,50 kr service fee row, as parseServiceFee reads it.
        assertTrue(logged("Start Parking: Started Parking Successfully").single().contains("Service Fee=12.5"))
    }

    @Test
    fun theChosenVehicleAndZoneShowTheirDetailsAndTheRatesFold() {
        open()
        chooseVehicle()
        val vehicle = view<View>(R.id.vehicleText)
        assertEquals("(Volvon)", vehicle.findViewById<TextView>(R.id.formExtraTextViewText).text.toString())
        assertNotNull(vehicle.findViewById<ImageView>(R.id.formTextViewImage).drawable)
        chooseZone(4101)
        assertEquals("Götgatan 30, Stockholm", text(R.id.zoneInfoTitle))
        val rates = view<ViewGroup>(R.id.zoneInfoContainer)
        // The service fee row is the last child of the rates container, after the zone's other
        // rate rows.
        val serviceFee = rates.getChildAt(rates.childCount - 1)
        assertEquals(listOf("Service fee", "12,50 kr"), listOf(R.id.rateInfoTextStart, R.id.rateInfoTextEnd)
                .map { serviceFee.findViewById<TextView>(it).text.toString() })

        view<View>(R.id.zoneInfoExpandButton).performClick()
        // The expand button folds the rates away, and the toggle event records it as a collapse.
        assertEquals(View.GONE, rates.visibility)
        assertTrue(logged("Start Parking: Toggle Rate Info").single().contains("Collapse"))
    }

    @Test
    fun eachTimeIsCheckedAndATimeOverTheZonesMaximumAlertsAndEndsAtTheMaximum() {
        open()
        chooseVehicle()
        chooseZone(4101)
        swipe(125f)
        assertEquals("1 h 0 min", text(R.id.timePickerDurationText))
        // The price fills in after the duration changes rather than at once, so it is waited for.
        AppHost.waitFor("the price") { text(R.id.timePickerCostText).isNotEmpty() }

        // The further 250 pixels goes past the zone's maximum time, which raises the max-time
        // alert.
        swipe(250f)
        AppHost.waitFor("the alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.max_time_exceeded_title), dialogText(androidx.appcompat.R.id.alertTitle))
        closeDialog()
        // Read before starting, to compare with the end the server stores.
        val shownEnd = text(R.id.timePickerEndTimeText)
        start()
        awaitReceipt()
        val parking = call("GET", "parkings?selection=present")
        // Takes the first starttime and endtime numbers out of the server's JSON with a regex.
        val (start, end) = listOf("starttime", "endtime").map { Regex("\"$it\":(\\d+)").find(parking)!!.groupValues[1].toInt() }
        assertTrue(end - start in 7170..7200)
        // The end shown before the start must equal the stored end once formatted, so screen and
        // server agree.
        assertEquals("Ends " + DateTimeUtils.formatDateTimeAt(end), shownEnd)
    }

    @Test
    fun aTimeDraggedPastTheLeftEndStaysThereSoADragBackLowersIt() {
        open()
        chooseVehicle()
        chooseZone(4101)
        // A 200000 pixel drag to the left is far beyond any limit. The picker stops at 31 d 0 h,
        // and the zone's maximum alert follows.
        swipe(-200000f)
        assertEquals("31 d 0 h", text(R.id.timePickerDurationText))
        AppHost.waitFor("the zone's maximum alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        closeDialog()
        swipe(125f)
        // From that stop, a short drag the other way must change the time at once, so the picker
        // was not left past its end.
        assertNotEquals("31 d 0 h", text(R.id.timePickerDurationText))
    }

    /**
     * Posts a restriction on the app's bus as a zone check would, then idles so the screen has
     * reacted before any assertion.
     */
    private fun restriction(rule: Int, forbiddenNow: Boolean, ok: Boolean = false) {
        BusProvider.getBus().post(ZoneRestrictionEvent(ZoneRestriction().also {
            it.timeRule = rule
            it.isForbiddenNow = forbiddenNow
            it.isTimeOk = ok
        }))
        ShadowLooper.idleMainLooper()
    }

    private fun alert() = dialogText(androidx.appcompat.R.id.alertTitle) + ": " + dialogText(android.R.id.message)

    @Test
    fun theRestrictionAlertNamesTheBrokenRuleOneAtATime() {
        open()
        val (max, forbidden) = listOf(R.string.max_time_exceeded_title, R.string.forbidden_now_title).map { activity.getString(it) }
        val (tooLong, forbiddenNow) = listOf(R.string.parking_time_limit_exceeded, R.string.forbidden_now).map { activity.getString(it) }
        // Rule 1 gives the maximum-time title; with forbidden now set, the message is the
        // time-limit text.
        restriction(1, true)
        // while one alert shows, the next is dropped
        restriction(2, true)
        assertEquals("$max: $tooLong", alert())
        closeDialog()
        // Rule 2 gives the forbidden title. The message follows forbiddenNow: the forbidden-now
        // text when true, the time-limit text when false, as the next check shows.
        restriction(2, true)
        assertEquals("$forbidden: $forbiddenNow", alert())
        closeDialog()
        restriction(2, false)
        assertEquals("$forbidden: $tooLong", alert())
        closeDialog()
        // With isTimeOk set, the same rule 1 raises no alert, so the dialog closed before stays
        // the latest one.
        restriction(1, true, ok = true)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aLinkWithAZoneCodeOpensTheParkingTabWithThatZoneAndItsOrigin() {
        // The origin in the link comes back in the start event, so it is carried from MainActivity
        // through to the start.
        open(link = "smspark://park?zonecode=4101&origin=qr")
        AppHost.waitFor("the zone") { view<FormTextView>(R.id.zoneText).text == "4101" }
        // Opening from a link leaves no dialog open over the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        chooseVehicle()
        swipe(125f)
        start()
        awaitReceipt()
        assertTrue(logged("Start Parking: Started Parking Successfully").single().contains("Origin=qr"))
    }

    @Test
    fun theChosenVehicleAndZoneAreKeptAcrossARestart() {
        open()
        chooseVehicle()
        chooseZone(4101)
        // Reads the app's own database to know the zone is stored before the screen goes.
        val zones = ZoneDao(SmsparkDatabaseHelper.getInstance(activity).writableDatabase)
        AppHost.waitFor("the zone stored") { zones.getByZoneCode(4101) != null }
        // The screen is destroyed and the app restarted, so only what was stored can refill the
        // fields on the new screen.
        screen.pause().stop().destroy()

        val app = AppHost.restart()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals("ABC123", view<FormTextView>(R.id.vehicleText).text)
        assertEquals("4101", view<FormTextView>(R.id.zoneText).text)
    }

    private fun closeDialog() {
        ShadowDialog.getLatestDialog().dismiss()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Taps start expecting a refusal dialog, then returns its message and closes it, so the next
     * step starts with no dialog.
     */
    private fun startRefused(): String {
        start()
        val message = dialogText(android.R.id.message)
        closeDialog()
        return message
    }

    @Test
    fun theStartChecksNameWhatIsMissingAndNeedTheNetworkFirst() {
        open()
        val nothing = startRefused()
        // With nothing chosen, one message names all three missing fields; the message itself is
        // the assertion text so a failure shows it.
        assertTrue(nothing, listOf("Registration number", "Zone", "End time").all { it in nothing })
        assertTrue(logged("Start Parking: Started Parking Unsuccessfully").last().contains("No Vehicle"))

        chooseVehicle()
        chooseZone(4103)
        swipe(125f)
        // Zone 4103 needs a charging outlet. With vehicle, zone and time set, the text after the
        // colon names only the outlet.
        assertEquals("\nCharging outlet\n", startRefused().substringAfter(":"))
        assertTrue(logged("Start Parking: Started Parking Unsuccessfully").last().contains("No Charging Outlet"))

        // With no active network, the start is refused with the no-connection message even though
        // the outlet is still missing, so the network check comes first.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(activity.getString(R.string.no_internet_connection), startRefused())
    }

    @Test
    fun aChargingZoneStartsWithTheChosenOutlet() {
        open()
        chooseVehicle()
        chooseZone(4103)
        val outlets = view<Spinner>(R.id.evcSpinner)
        // The outlet list has four entries and index 3 is the last. After the start, both the
        // parking and the zone's outlet status show it in use.
        assertEquals(4, outlets.adapter.count)
        outlets.setSelection(3)
        ShadowLooper.idleMainLooper()
        swipe(125f)
        start()
        awaitReceipt()
        assertTrue(call("GET", "parkings?selection=present").contains("\"evcs_status\":\"INITIALIZING\""))
        assertTrue(call("GET", "zone/4103").contains("\"id\":\"SKA-3\",\"name\":\"Snabbladdare\",\"type\":\"CCS\",\"effect_watt\":50000,\"status\":\"UNAVAILABLE\""))
    }

    @Test
    fun aLongTermParkingStartsWithThePickedPeriod() {
        open()
        chooseVehicle()
        chooseZone(4102)
        // Zone 4102 offers long-term parking, so its layout shows; turning the switch on hides the
        // time picker.
        assertEquals(View.VISIBLE, view<View>(R.id.startParkingLongTermParkingLayout).visibility)
        view<View>(R.id.longTermSwitch).performClick()
        val periods = view<Spinner>(R.id.longTermPicker)
        assertEquals(View.GONE, view<View>(R.id.timeSwipeView).visibility)
        // Entry 0 is a prompt rather than a period, so starting with it selected is refused as a
        // missing end time.
        assertEquals(listOf("Choose a period", "Day", "Week", "Two weeks", "Month"), (0 until periods.adapter.count).map { (periods.adapter.getItem(it) as LongTerm).name })
        assertEquals("\nEnd time", startRefused().substringAfter(":"))
        assertTrue(logged("Start Parking: Started Parking Unsuccessfully").last().contains("No Long Term Duration"))

        // Index 2 is Week, stored on the server as a repeating week parking.
        periods.setSelection(2)
        start()
        awaitReceipt()
        val parking = call("GET", "parkings?selection=present")
        assertTrue(parking, parking.contains("\"longterm_type\":\"week\"") && parking.contains("\"repeating\":true"))
    }

    @Test
    fun theCompanySwitchFindsTheVehiclesCompanyWhichPaysTheParking() {
        open()
        chooseVehicle()
        chooseZone(4101)
        view<View>(R.id.companySwitch).performClick()
        // Turning the switch on looks up the company connected to the vehicle. Its name fills the
        // subtitle and is also named in a dialog that must be closed before going on.
        AppHost.waitFor("the connection") { text(R.id.companyParkingSubtitle).isNotEmpty() }
        assertEquals("Södermalms Bygg AB", text(R.id.companyParkingSubtitle))
        assertTrue(dialogText(android.R.id.message).contains("Södermalms Bygg AB"))
        closeDialog()

        swipe(125f)
        start()
        awaitReceipt()
        assertTrue(call("GET", "parkings?selection=present").contains("\"customer_connection_name\":\"Södermalms Bygg AB\""))
    }

    /**
     * A GPS fix with 10 m accuracy, timestamped now.
     */
    private fun location(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 10f
        time = System.currentTimeMillis()
    }

    private fun shown(id: Int) = view<View>(R.id.warningDisplay).findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theDistanceToTheZoneShowsAndAFarZoneWarns() {
        // A function, so each use takes the shadow of the current application's location manager.
        val locations = { shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)) }
        open {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            // The zone's position has latitude 59.3163, as the later fix at 0 m shows. 59.40 lies
            // 0.0837 degrees north of it, about 9.3 km, which is shown as 9 km and counts as far.
            locations().simulateLocation(location(59.40, 18.0717))
        }
        chooseZone(4101)
        AppHost.waitFor("the distance") { shown(R.id.icon_far_away) }
        assertEquals("9 km", text(R.id.zoneDistanceText))
        assertTrue(text(R.id.text_far_away).contains("9 km"))

        // At the zone's own position the distance reads 0 m and the far-away warning goes.
        locations().simulateLocation(location(59.3163, 18.0717))
        AppHost.waitFor("the near distance") { !shown(R.id.icon_far_away) }
        assertEquals("0 m", text(R.id.zoneDistanceText))
    }

    @Test
    fun aZoneThatRequiresAWindowLabelWarnsOfIt() {
        open()
        val refreshed = CopyOnWriteArrayList<Int>()
        // Subscribes to the default EventBus to learn when the screen's refresh of a zone arrives.
        EventBus.getDefault().register(object {
            @org.greenrobot.eventbus.Subscribe
            fun on(event: ZoneEvent) {
                // A CopyOnWriteArrayList, since events may be added while waitFor reads the list.
                refreshed += event.zone.zoneCode
            }
        })
        chooseZone(4108)
        // Zone 4108 requires a window label, so its warning shows as soon as it is chosen.
        assertTrue(shown(R.id.icon_window_label))
        // the screen refreshes the chosen zone from the server; the user chooses again after that
        AppHost.waitFor("the zone's refresh") { 4108 in refreshed }
        chooseZone(4101)
        // The warning going and zoneText reading 4101 are waited for together, so the later zone
        // has fully replaced 4108.
        AppHost.waitFor("the label to go") { !shown(R.id.icon_window_label) && view<FormTextView>(R.id.zoneText).text == "4101" }
    }

    @Test
    fun theVehiclesOngoingParkingInAnotherZoneWarnsOfDoubleParking() {
        open()
        // A parking for ABC123 is already running in zone 4102, started straight on the server.
        call("POST", "parking/start", "zonecode=4102&regnum=ABC123&time=3600")
        chooseVehicle()
        chooseZone(4101)
        AppHost.waitFor("the warning") { shown(R.id.icon_doublepark) }
        assertTrue(text(R.id.text_doublepark).contains("ABC123"))

        chooseZone(4102)
        // Choosing the zone of that same parking clears the double-parking warning.
        AppHost.waitFor("the warning to go") { !shown(R.id.icon_doublepark) }
    }

    @Test
    fun withoutAPaymentMethodAddingOneReplacesStartAndOpensThePaymentPage() {
        // no personal number: the account is registered with an e-mail address and has no payment method
        open("&email=anna@example.se")
        // The customer view shows once the account's payment status is known, and the start button
        // is then hidden.
        AppHost.waitFor("the payment status") { view<View>(R.id.emailCustomerView).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.startParkingButton).visibility)

        view<View>(R.id.emailCustomerAddCreditButton).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        AppHost.waitFor("the web page") { app.peekNextStartedActivity() != null }
        // The button opens the payment web page through an intent whose data carries a token.
        assertTrue(app.nextStartedActivity.dataString!!.contains("/web/payment?token="))
    }
}
