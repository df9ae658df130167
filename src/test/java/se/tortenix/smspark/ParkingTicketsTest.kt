/*
 * Tests the tickets tab of ParkingActivity against a local Server. It covers the cards of ongoing
 * and past parkings, stopping with a question and a receipt, moving a ticket to another vehicle,
 * the controls each card shows, and the formatting of fees and stop times. openTickets logs in,
 * builds the activity and keeps the CollectedParkingsFragment's two RecyclerViews in fields. The
 * card helpers then read those lists' laid-out child views rather than their adapters. Parkings
 * are started through the event bus. onServer posts forms straight to the server under the same
 * app code, making changes the app itself did not make. Analytics are checked through
 * Robolectric's log for the "AnalyticsTracker" tag.
 */
package se.tortenix.smspark

import android.app.Application
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import se.tortenix.server.Server
import se.tortenix.smspark.adapters.ParkingTicketAdapter
import se.tortenix.smspark.api.model.DurationParkingTime
import se.tortenix.smspark.api.model.LongTermParkingTime
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.event.ParkingSessionEvent
import se.tortenix.smspark.fragment.CollectedParkingsFragment
import se.tortenix.smspark.fragment.RepeatingTerminateDialogFragment
import se.tortenix.smspark.fragment.TerminateDialogFragment
import se.tortenix.smspark.fragment.VehicleSelectFragment
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.ticket.ParkingTicketItem
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.util.ParkingFormatter

@RunWith(RobolectricTestRunner::class)
class ParkingTicketsTest {

    private val server = Server(0)
    private lateinit var app: Application
    /**
     * Set by openTickets and sent by onServer as the app_code query parameter, so onServer works
     * only after openTickets.
     */
    private lateinit var appCode: String
    private lateinit var activity: ParkingActivity
    /**
     * The list of ongoing parkings (rvParking); past holds the list of finished ones
     * (rvOldParkings).
     */
    private lateinit var ongoing: RecyclerView
    private lateinit var past: RecyclerView

    @After
    fun stopServer() = server.stop()

    /** Logs in and opens the main screen; returns its tickets tab. */
    private fun openTickets(): CollectedParkingsFragment {
        appCode = AppHost.registerAccount(server, "0701234567", "19800101-1234")
        app = AppHost.start(server.url(), appCode)
        // setup() drives the activity through create, start and resume, so the tab's view exists
        // when it is looked up below.
        activity = Robolectric.buildActivity(ParkingActivity::class.java).setup().get()
        // single() fails the test if the activity holds no tickets tab or more than one.
        val tab = activity.supportFragmentManager.fragments.filterIsInstance<CollectedParkingsFragment>().single()
        ongoing = tab.requireView().findViewById(R.id.rvParking)
        past = tab.requireView().findViewById(R.id.rvOldParkings)
        return tab
    }

    /** Starts a parking as StartParkingFragment does. */
    private fun park(time: ParkingTime, regnum: String) {
        BusProvider.getBus().post(ParkingSessionEvent(4102, time, false, null, null, Vehicle(regnum)))
    }

    /** A call of another device of the same account, straight to the server; returns its answer. */
    private fun onServer(path: String, form: String): String {
        val c = URL(server.url() + path + "?app_code=" + appCode).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
        // HttpURLConnection throws when the input stream of an error status is read, so a call the
        // server rejects fails the test here.
        return c.inputStream.use { String(it.readBytes()) }
    }

    /**
     * Only the attached child views, i.e. the cards currently laid out, not every adapter item.
     */
    private fun cards(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** The card of the parking of this vehicle (one of two while a change of the card animates). */
    private fun card(regnum: String) = cards(ongoing).first { text(it, R.id.regnumText) == regnum }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The text of the view with this id in the dialog shown last, "" if it has none. */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString() ?: ""

    private fun analytics() = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }

    @Test
    fun theTicketsTabListsTheOngoingAndPastParkingsAfterAStartAndOnPull() {
        val tab = openTickets()
        // The tab must first show its empty-state container, which then has to be gone once a card
        // exists.
        AppHost.waitFor("the empty list") { tab.requireView().findViewById<View>(R.id.clNoDataInCurrentContainer).visibility == View.VISIBLE }
        park(DurationParkingTime(3600), "ABC123")
        AppHost.waitFor("the started parking's card") { ongoing.childCount == 1 }
        val started = cards(ongoing)[0]
        assertEquals("ABC123", text(started, R.id.regnumText))
        assertEquals("P-hus Medborgarplatsen", text(started, R.id.titleText))
        assertEquals("Stockholm, zone 4102", text(started, R.id.titleExtraText))
        assertEquals(app.getString(R.string.planned_end_time_title), text(started, R.id.endTimeTitleText))
        assertEquals(View.GONE, tab.requireView().findViewById<View>(R.id.clNoDataInCurrentContainer).visibility)

        // another device of the account parks and stops: a pull shows it among the past ones
        val number = Regex("\"number\":\"(\\d+)\"").find(onServer("parking/start", "zonecode=4106&regnum=XYZ789&time=600"))!!.groupValues[1]
        onServer("parking/stop", "number=$number")
        // Calls the tab's refresh handler directly, as a pull on the list would.
        tab.onRefresh()
        AppHost.waitFor("the past parking's card") { past.childCount == 1 }
        assertEquals("XYZ789", text(cards(past)[0], R.id.tvRegCardOld))
        assertEquals("Eriksdalshallen", text(cards(past)[0], R.id.tvTitleCardOld))
        // The cost must read as digits, a dot, two decimals and " kr", for example "12.00 kr".
        assertTrue(text(cards(past)[0], R.id.tvCostCardOld).matches(Regex("\\d+\\.\\d\\d kr")))
        // The pull must leave the app's own ongoing parking in place.
        assertEquals(1, ongoing.childCount)
        assertTrue(analytics().any { it.startsWith("Ticket Overview: Manually Refreshed Ticket List") })

        cards(past)[0].performClick()
        assertEquals(ParkingDetailsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Tapping a past card opens ParkingDetailsActivity and logs the tap with the parking
        // marked inactive.
        assertTrue(analytics().any { it.startsWith("Ticket Overview: Tapped Ticket") && it.contains("Is Parking Active=false") })
    }

    /** The question that the tab shows is of the given kind; it is answered yes. */
    private fun confirm(tab: CollectedParkingsFragment, kind: Class<out DialogFragment>) {
        // Both question kinds are shown by the tab's child fragment manager under the tag
        // "dialog"; the cast below requires the dialog to be an androidx AlertDialog.
        AppHost.waitFor("the question") { kind.isInstance(tab.childFragmentManager.findFragmentByTag("dialog")) }
        ((tab.childFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aTicketsStopAsksFirstAndShowsTheReceiptOfAStopOrOfARepeatingParkingThatStopsRenewing() {
        val tab = openTickets()
        park(DurationParkingTime(3600), "ABC123")
        park(LongTermParkingTime("week", true), "XYZ789")
        AppHost.waitFor("both cards") { ongoing.childCount == 2 }
        // The XYZ789 card's stop button carries the terminate_repeating text, which marks it as
        // the repeating parking in this test.
        assertEquals(app.getString(R.string.terminate_repeating), text(card("XYZ789"), R.id.terminateButton))

        card("ABC123").findViewById<View>(R.id.terminateButton).performClick()
        confirm(tab, TerminateDialogFragment::class.java)
        AppHost.waitFor("the receipt") { dialogText(R.id.receiptTitle) == app.getString(R.string.message_parking_terminated_title) }
        assertTrue(analytics().any { it.startsWith("Common: Manually Ended Parking Succesfully") })
        // A plain stop moves the card out of the ongoing list into the past one.
        AppHost.waitFor("the stopped parking among the past ones") { ongoing.childCount == 1 && past.childCount == 1 }

        card("XYZ789").findViewById<View>(R.id.terminateButton).performClick()
        confirm(tab, RepeatingTerminateDialogFragment::class.java)
        AppHost.waitFor("the receipt") { dialogText(R.id.receiptTitle) == app.getString(R.string.message_repeating_parking_terminated_title) }
        // A repeating parking's stop leaves its card among the ongoing ones but hides its stop
        // button.
        AppHost.waitFor("the parking without renewal") { card("XYZ789").findViewById<View>(R.id.terminateButton).visibility == View.GONE }
    }

    @Test
    fun aTicketMovesToAnotherVehicleAfterTheChoiceAndTheConfirmation() {
        openTickets()
        // blockingFirst waits for the repository's first emission, so the second vehicle is stored
        // before the choice lists the vehicles.
        GlobalContext.get().get<VehicleRepository>().saveVehicle(Vehicle("XYZ789")).blockingFirst()
        park(LongTermParkingTime("day", false), "ABC123")
        AppHost.waitFor("the card") { ongoing.childCount == 1 }

        card("ABC123").findViewById<View>(R.id.changeRegButton).performClick()
        // The vehicle choice is shown by the activity's fragment manager, not the tab's child one,
        // under the same "dialog" tag.
        AppHost.waitFor("the choice") { activity.supportFragmentManager.findFragmentByTag("dialog") is VehicleSelectFragment }
        val vehicles = (activity.supportFragmentManager.findFragmentByTag("dialog") as VehicleSelectFragment).dialog as AlertDialog
        AppHost.waitFor("the vehicles") { vehicles.listView.adapter.count == 2 }
        // Position 0 is taken, and the next wait expects XYZ789, so the list must put that vehicle
        // first.
        vehicles.listView.performItemClick(null, 0, 0)
        AppHost.waitFor("the question") { dialogText(R.id.text_new_regnum) == "XYZ789" }
        assertEquals(app.getString(R.string.x_will_be_invalid, "ABC123"), dialogText(R.id.text_old_regnum))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmation reuses the question's view ids, changing the old vehicle's text from
        // x_will_be_invalid to x_is_now_invalid.
        AppHost.waitFor("the confirmation") {
            dialogText(R.id.text_old_regnum) == app.getString(R.string.x_is_now_invalid, "ABC123")
        }
        assertEquals("XYZ789", dialogText(R.id.text_new_regnum))
        AppHost.waitFor("the moved card") { text(cards(ongoing)[0], R.id.regnumText) == "XYZ789" }
    }

    /**
     * number "1" and status "ONGOING" unless given; only stoppability, repetition and status vary
     * between cases.
     */
    private fun parking(stoppable: Boolean, repeating: Boolean, status: String = "ONGOING") = Parking().apply {
        number = "1"
        isStoppable = stoppable
        isRepeating = repeating
        parkingStatus = status
    }

    @Test
    fun aTicketShowsTheControlsThatItsParkingAllows() {
        app = AppHost.start("")
        val adapter = GlobalContext.get().get<ParkingTicketAdapter>()
        // Themed with AppTheme so the card layout's theme attributes resolve when the holder
        // inflates it.
        val parent = FrameLayout(ContextThemeWrapper(app, R.style.AppTheme))
        // Binds a fresh holder for each parking and returns the entry names of those of the four
        // views that are VISIBLE, in the listed order.
        fun shown(parking: Parking): List<String> {
            val holder = adapter.onCreateViewHolder(parent, 0)
            holder.bind(ParkingTicketItem(parking, null))
            return listOf(R.id.terminateButton, R.id.changeTimeButton, R.id.changeRegButton, R.id.companyParkingText)
                    .filter { holder.itemView.findViewById<View>(it).visibility == View.VISIBLE }
                    .map { app.resources.getResourceEntryName(it) }
        }
        // Stoppable gives stop and change time; repeating alone gives stop and change vehicle;
        // neither gives only change vehicle.
        assertEquals(listOf("terminateButton", "changeTimeButton"), shown(parking(stoppable = true, repeating = false)))
        assertEquals(listOf("terminateButton", "changeRegButton"), shown(parking(stoppable = false, repeating = true)))
        assertEquals(listOf("changeRegButton"), shown(parking(stoppable = false, repeating = false)))
        // A FUTURE parking shows none of the controls, even when it is stoppable.
        assertEquals(emptyList<String>(), shown(parking(stoppable = true, repeating = false, status = "FUTURE")))
        assertEquals(listOf("terminateButton", "changeTimeButton", "companyParkingText"),
                shown(parking(stoppable = true, repeating = false).apply { isCustomerConnection = true }))
    }

    @Test
    fun theFeeShowsTheFinalOrElseTheEstimatedPriceAndTheStopTheStopTimeOrElseTheEnd() {
        app = AppHost.start("")
        // The braces are added around the fields, so parking("") parses "{}" and leaves every
        // field at its default.
        fun parking(json: String) = Gson().fromJson("{$json}", Parking::class.java)
        assertEquals("-", ParkingFormatter.formatPrice(parking(""), app))
        // The estimated fee 44.5 prints with two decimals as "44.50 kr"; when fee is present it
        // wins over the estimate.
        assertEquals("44.50 kr", ParkingFormatter.formatPrice(parking("estimated_fee: 44.5"), app))
        assertEquals("12.00 kr", ParkingFormatter.formatPrice(parking("estimated_fee: 44.5, fee: 12"), app))

        // With no times the stop time prints "-" and the stop day prints "".
        assertEquals("-", ParkingFormatter.formatStopTime(parking("")))
        assertEquals("", ParkingFormatter.formatStopDay(parking("")))
        val end = (System.currentTimeMillis() / 1000).toInt() + 3600
        assertEquals(DateTimeUtils.formatTime(end), ParkingFormatter.formatStopTime(parking("endtime: $end")))
        assertEquals(DateTimeUtils.formatDay(end), ParkingFormatter.formatStopDay(parking("endtime: $end")))
        // stoptime is a day after endtime here, so time and day both show that the stop time wins
        // over the planned end.
        val stopped = parking("endtime: $end, stoptime: ${end + 86400}")
        assertEquals(DateTimeUtils.formatTime(end + 86400), ParkingFormatter.formatStopTime(stopped))
        assertEquals(DateTimeUtils.formatDay(end + 86400), ParkingFormatter.formatStopDay(stopped))
    }
}
