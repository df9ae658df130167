/*
 * Drives the parking details screen end to end against a local Server. login registers an account
 * and starts the app against it, and openMain builds ParkingActivity and finds its tickets list.
 * park posts a ParkingSessionEvent and waits for the ticket card, and openDetails taps a card
 * button and builds ParkingDetailsActivity from the recorded intent. The controllers are shared
 * fields, so these calls must run in that order, and backToMain must follow each details screen
 * that finishes, before its receipt is read. Tracked analytics are read back from the log.
 */
package se.tortenix.smspark

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.api.model.DurationParkingTime
import se.tortenix.smspark.api.model.LongTermParkingTime
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.event.ParkingActiveEvent
import se.tortenix.smspark.event.ParkingSessionEvent
import se.tortenix.smspark.fragment.CollectedParkingsFragment
import se.tortenix.smspark.fragment.RepeatingTerminateDialogFragment
import se.tortenix.smspark.fragment.TerminateDialogFragment
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.util.location.FusedLocationProvider
import se.tortenix.smspark.view.timepicker.TimePicker

@RunWith(RobolectricTestRunner::class)
class ParkingDetailsTest {

    private val server = Server(0)
    private lateinit var app: Application
    private lateinit var main: ActivityController<ParkingActivity>
    private lateinit var detailsScreen: ActivityController<ParkingDetailsActivity>
    private lateinit var ongoing: RecyclerView

    /**
     * Each test instance owns its own Server, which is stopped here after the test whether it
     * passed or failed.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * Returns the app code so that a test can also call the server directly.
     */
    private fun login(): String {
        val appCode = AppHost.registerAccount(server, "0701234567", "19800101-1234")
        app = AppHost.start(server.url(), appCode)
        return appCode
    }

    /** Logs in and opens the main screen, with its tickets tab. */
    private fun openMain() {
        login()
        // setup takes the activity through create, start and resume, so its fragments and views
        // exist.
        main = Robolectric.buildActivity(ParkingActivity::class.java).setup()
        // single() fails the test if the main screen holds no tickets tab, or more than one.
        val tab = main.get().supportFragmentManager.fragments.filterIsInstance<CollectedParkingsFragment>().single()
        ongoing = tab.requireView().findViewById(R.id.rvParking)
    }

    /** Starts a parking as StartParkingFragment does and waits for its ticket. */
    private fun park(zone: Int, time: ParkingTime, regnum: String): View {
        // Posts the same event the start screen posts; the card appears only after the app has
        // handled it, hence the wait.
        BusProvider.getBus().post(ParkingSessionEvent(zone, time, false, null, null, Vehicle(regnum)))
        AppHost.waitFor("the ticket of $regnum") { ticket(regnum) != null }
        return ticket(regnum)!!
    }

    /** The card of the parking of this vehicle (one of two while a change of the card animates). */
    private fun ticket(regnum: String) = (0 until ongoing.childCount).map { ongoing.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.regnumText).text.toString() == regnum }

    /** Taps the ticket's button and opens the screen that it starts over the main one. */
    private fun openDetails(ticket: View, button: Int): ParkingDetailsActivity {
        ticket.findViewById<View>(button).performClick()
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and built by hand.
        val intent = shadowOf(app).nextStartedActivity
        // Main is paused and stopped as in a real switch of screens, so that backToMain can later
        // restart it.
        main.pause().stop()
        detailsScreen = Robolectric.buildActivity(ParkingDetailsActivity::class.java, intent).setup()
        return detailsScreen.get()
    }

    /** Waits for the details screen to close and returns to the main screen. */
    private fun backToMain() {
        // The details screen finishes itself after a successful change or stop; its remaining
        // lifecycle is then ended by hand.
        AppHost.waitFor("the closed details") { detailsScreen.get().isFinishing }
        detailsScreen.pause().stop().destroy()
        // Restarting main lets it show the outcome of the details screen, and idling the main
        // looper runs its posted work, so the receipt dialog exists before it is read.
        main.restart().resume()
        ShadowLooper.idleMainLooper()
    }

    /** Drags the time swipe by dx pixels and lets go; returns the picked minutes. */
    private fun swipe(details: ParkingDetailsActivity, dx: Float): Int {
        val view = details.findViewById<View>(R.id.timeSwipeView)
        val t = SystemClock.uptimeMillis()
        // Presses at x 0, moves to dx after 100 ms and lifts at dx after 1100 ms; the distance dx
        // decides the minutes picked.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, dx, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, dx, 10f, 0))
        // Runs five seconds of main looper time so the picker settles before its duration is read.
        shadowOf(details.mainLooper).idleFor(Duration.ofSeconds(5))
        return details.findViewById<TimePicker>(R.id.parkingDetailsTimePicker).duration
    }

    /**
     * Returns an empty string for a missing view or text, so assertions always compare strings.
     */
    private fun text(view: View?, id: Int) = view?.findViewById<TextView>(id)?.text?.toString() ?: ""

    /**
     * Reads from the most recently shown dialog, or gives an empty string when none has been
     * shown.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString() ?: ""

    private fun visible(activity: ParkingDetailsActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Taps the stop button, waits until the fragment tagged dialog is of the expected kind, then
     * presses its positive button.
     */
    private fun confirm(details: ParkingDetailsActivity, kind: Class<out DialogFragment>) {
        details.findViewById<View>(R.id.btnTerminate).performClick()
        AppHost.waitFor("the question") { kind.isInstance(details.supportFragmentManager.findFragmentByTag("dialog")) }
        ((details.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Every message logged under the AnalyticsTracker tag, in order.
     */
    private fun analytics() = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }

    @Test
    fun aTicketsChangeOfTimeMovesTheStopAndTheMainScreenThenShowsTheParkingExtended() {
        openMain()
        val details = openDetails(park(4102, DurationParkingTime(3600), "ABC123"), R.id.changeTimeButton)
        assertTrue(visible(details, R.id.containerTimePicker))
        assertEquals("ABC123", text(details.window.decorView, R.id.regnr))

        val minutes = swipe(details, 150f)
        assertTrue(minutes > 0)
        // The expected stop is now plus the picked minutes, in epoch seconds; for example, 15
        // minutes adds 900 seconds.
        val stop = (System.currentTimeMillis() / 1000).toInt() + minutes * 60
        assertEquals(app.getString(R.string.parking_details_new_stop_time, DateTimeUtils.formatDateTimeAt(stop)),
                text(details.window.decorView, R.id.timePickerEndTimeText))
        details.findViewById<Button>(R.id.extendButton).performClick()
        backToMain()
        // The receipt appears on the main screen after returning, not on the details screen.
        assertEquals(app.getString(R.string.parking_extended), dialogText(R.id.receiptTitle))
        assertEquals(DateTimeUtils.formatDateTimeAt(stop), dialogText(R.id.new_stoptime))
        assertTrue(analytics().any { it.startsWith("Ticket Detail: Changed Time") })
    }

    @Test
    fun aStopTimeTheZoneDoesNotAllowShowsTheServersReasonAndKeepsTheDetailsOpen() {
        openMain()
        val details = openDetails(park(4101, DurationParkingTime(3600), "ABC123"), R.id.changeTimeButton)
        // A 600 px swipe picks more than the 120 minutes that the server allows in zone 4101, so
        // the change is refused.
        assertTrue(swipe(details, 600f) > 120)
        details.findViewById<Button>(R.id.extendButton).performClick()
        // The message is the server's own text, shown in a dialog over the details screen.
        AppHost.waitFor("the error") { dialogText(android.R.id.message) == "The maximum parking time in the zone is 120 min." }
        // On a refusal the screen stays open and the extend button is enabled again, so another
        // time can be picked.
        assertFalse(details.isFinishing)
        assertTrue(details.findViewById<Button>(R.id.extendButton).isEnabled)
    }

    @Test
    fun theDetailsOfAParkingByItsNumberShowItsCompanyAndOpenTheChangeOfTime() {
        val appCode = login()
        // Starts the parking through the server's HTTP API instead of the app, so the app learns
        // of it only from its number.
        val c = URL(server.url() + "parking/start?app_code=" + appCode).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("zonecode=4102&regnum=ABC123&time=3600&use_available_customer_connection=1".toByteArray()) }
        // Takes the parking number from the JSON reply with a regex; the test fails here if the
        // reply has none.
        val number = Regex("\"number\":\"(\\d+)\"").find(c.inputStream.use { String(it.readBytes()) })!!.groupValues[1]

        // Opens ParkingActivity with the details start view; the next assertion shows the screen
        // it leads to is ParkingDetailsActivity.
        val details = AppHost.follow(Intent(app, ParkingActivity::class.java)
                .putExtra("arg_start_view", "param_parking_details").putExtra("parking_number", number))
        assertEquals(ParkingDetailsActivity::class.java, details.javaClass)
        // The details are fetched by number, so the test waits until the company name from the
        // server is shown.
        AppHost.waitFor("the parking") { text(details.window.decorView, R.id.company) == "Södermalms Bygg AB" }
        // Opened this way, the details screen shows the time picker at once, with the plain stop
        // button.
        assertTrue(visible(details as ParkingDetailsActivity, R.id.containerTimePicker))
        assertEquals(app.getString(R.string.terminate), text(details.window.decorView, R.id.btnTerminate))
    }

    @Test
    fun aStopFromTheDetailsShowsItsReceiptWithTheDistanceOrThatOfARepeatingParkingThatStopsRenewing() {
        openMain()
        // Location permissions must be granted before fixes can reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // a minute apart, as the provider passes on one fix in five seconds at most
        fun at(lat: Double, minute: Int = 0) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 18.0737
            accuracy = 5f
            time = System.currentTimeMillis() + minute * 60_000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + minute * 60_000_000_000L
        }
        // the fixes reach the main screen through the io thread: the start stores the first, the stop measures from the second
        main.pause().resume()
        ShadowLooper.idleMainLooper()
        locations.simulateLocation(at(59.3143))
        // Waits until the provider itself returns the first fix, so the parking started next
        // stores it as its start.
        AppHost.waitFor("the first fix") { FusedLocationProvider(app).getLocation()?.latitude == 59.3143 }
        val plain = park(4102, DurationParkingTime(3600), "ABC123")
        locations.simulateLocation(at(59.3154, 1))
        // lastLocation is private to ParkingActivity, so it is read by reflection.
        val known = ParkingActivity::class.java.getDeclaredField("lastLocation").apply { isAccessible = true }
        AppHost.waitFor("the second fix") { (known.get(main.get()) as Location?)?.latitude == 59.3154 }

        var details = openDetails(plain, R.id.cardRoot)
        // Opened from the card itself instead of the change-time button, so the time picker stays
        // hidden.
        assertFalse(visible(details, R.id.containerTimePicker))
        confirm(details, TerminateDialogFragment::class.java)
        backToMain()
        assertEquals(app.getString(R.string.message_parking_terminated_title), dialogText(R.id.receiptTitle))
        // The expected distance is Location.distanceTo between the two fixes, truncated to whole
        // metres as it must appear in the logged event.
        val distance = at(59.3143).distanceTo(at(59.3154)).toInt()
        assertTrue(analytics().any { it.startsWith("Common: Manually Ended Parking Succesfully") && it.contains("Distance to Start Position=$distance") })

        // A long-term parking changes the stop button's text, hides the change of time and asks
        // through RepeatingTerminateDialogFragment.
        details = openDetails(park(4102, LongTermParkingTime("week", true), "XYZ789"), R.id.cardRoot)
        assertEquals(app.getString(R.string.terminate_repeating), text(details.window.decorView, R.id.btnTerminate))
        assertFalse(visible(details, R.id.clChangeTime))
        confirm(details, RepeatingTerminateDialogFragment::class.java)
        backToMain()
        assertEquals(app.getString(R.string.message_repeating_parking_terminated_title), dialogText(R.id.receiptTitle))
    }

    @Test
    fun aFutureOrEndedParkingShowsNeitherTheStopNorTheChangeOfTime() {
        // No server is used here: the parking reaches the screen as a sticky event instead of
        // being fetched.
        app = AppHost.start("")
        fun shown(parking: Parking): List<Boolean> {
            // Sticky, so the details activity built next receives this parking when it subscribes.
            EventBus.getDefault().postSticky(ParkingActiveEvent(parking, true))
            val details = Robolectric.buildActivity(ParkingDetailsActivity::class.java).setup().get()
            return listOf(visible(details, R.id.btnTerminate), visible(details, R.id.clChangeTime))
        }
        fun parking(stoppable: Boolean, status: String) = Parking().apply {
            number = "1"
            isStoppable = stoppable
            parkingStatus = status
        }
        assertEquals(listOf(true, true), shown(parking(true, "ONGOING")))
        // A future parking hides both even though it is stoppable; so does an ended one that is
        // not stoppable.
        assertEquals(listOf(false, false), shown(parking(true, "FUTURE")))
        assertEquals(listOf(false, false), shown(parking(false, "ENDED")))
    }
}
