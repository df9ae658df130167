package se.tortenix.smspark

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.view.FormTextView
import se.tortenix.smspark.view.timepicker.TimeSwipeView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartParkingTest {
    private val server = Server(0)
    private lateinit var appCode: String
    private lateinit var screen: ActivityController<ParkingActivity>
    private lateinit var activity: ParkingActivity

    @After
    fun stop() = server.stop()

    /** A user who pays by invoice and has the vehicle ABC123 opens the app as the launcher does. */
    private fun open(socsec: String = "198001011234") {
        appCode = AppHost.registerAccount(server, "+46701234567", socsec)
        call("POST", "vehicles", """{"regnum":"ABC123","name":"Volvon","vehicle_type":"sedan"}""")
        val app = AppHost.start(server.url(), appCode)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** MainActivity routes the intent to the main screen, which stays open here. */
    private fun launch(intent: Intent) {
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        screen = Robolectric.buildActivity(ParkingActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        activity = screen.get()
        ShadowLooper.idleMainLooper()
    }

    private fun call(method: String, path: String, body: String? = null): String {
        val c = URL(server.url() + path + (if ('?' in path) "&" else "?") + "app_code=" + appCode).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept-Language", "en")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (body.startsWith("{")) "application/json" else "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { String(it.readAllBytes()) }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Taps the field; the screen it opens covers this one until it returns its result, as that
     * screen does, and this one comes back.
     */
    private fun choose(field: Int, result: Intent) {
        view<View>(field).performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        screen.pause().stop().restart()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        screen.resume()
        ShadowLooper.idleMainLooper()
    }

    private fun chooseVehicle() = choose(R.id.vehicleText,
            Intent().putExtra(SelectVehicleActivity.EXTRA_VEHICLE_KEY, Vehicle("ABC123", "Volvon")))

    private fun chooseZone(code: Int) = choose(R.id.zoneText,
            Intent().putExtra("zone_search_activity_arg_zone", Gson().fromJson(call("GET", "zone/$code"), Zone::class.java)))

    /** Swipes the time picker sideways by the given pixels and waits for the zone check. */
    private fun swipe(pixels: Float) {
        val swipe = view<TimeSwipeView>(R.id.timeSwipeView)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500L * i, action, 100f + if (i > 0) pixels else 0f, 30f, 0))
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
    }

    private fun start() {
        view<View>(R.id.startParkingButton).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.filter { it.startsWith("$event ") }

    @Test
    fun aParkingStartsWithVehicleZoneAndTimeAndItsReceiptShowsOnTheTicketsTab() {
        open()
        chooseVehicle()
        assertEquals("ABC123", view<FormTextView>(R.id.vehicleText).text)
        chooseZone(4101)
        assertEquals("4101", view<FormTextView>(R.id.zoneText).text)
        swipe(125f)
        start()
        AppHost.waitFor("the receipt") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.receiptTitle) != null }

        assertEquals("ABC123", dialogText(R.id.regnr))
        assertTrue(dialogText(R.id.zone).startsWith("4101"))
        assertEquals(1, view<ViewPager>(R.id.parkingViewPager).currentItem)
        assertTrue(call("GET", "parkings?selection=present").contains("\"zonecode\":4101"))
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
        assertEquals("Service fee", (rates.getChildAt(rates.childCount - 1).findViewById<TextView>(R.id.rateInfoTextStart)).text)

        view<View>(R.id.zoneInfoExpandButton).performClick()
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
        AppHost.waitFor("the price") { text(R.id.timePickerCostText).isNotEmpty() }

        swipe(250f)
        AppHost.waitFor("the alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.max_time_exceeded_title), dialogText(androidx.appcompat.R.id.alertTitle))
        ShadowDialog.getLatestDialog().dismiss()
        start()
        AppHost.waitFor("the receipt") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.receiptTitle) != null }
        val end = Regex("\"endtime\":(\\d+)").find(call("GET", "parkings?selection=present"))!!.groupValues[1].toInt()
        val start = Regex("\"starttime\":(\\d+)").find(call("GET", "parkings?selection=present"))!!.groupValues[1].toInt()
        assertTrue(end - start in 7170..7200)
    }
}
