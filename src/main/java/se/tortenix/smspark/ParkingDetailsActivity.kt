package se.tortenix.smspark

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.AlteredParkingEvent
import se.tortenix.smspark.event.AlteredParkingFlagEvent
import se.tortenix.smspark.event.AlteredParkingResponseEvent
import se.tortenix.smspark.event.ApiErrorEvent2
import se.tortenix.smspark.event.ExtendParkingEvent
import se.tortenix.smspark.event.ParkingActiveEvent
import se.tortenix.smspark.event.ParkingChangedEvent
import se.tortenix.smspark.event.ParkingDetailsEvent
import se.tortenix.smspark.event.ParkingNumberEvent
import se.tortenix.smspark.event.ExtendedParkingEvent
import se.tortenix.smspark.event.StringEvent
import se.tortenix.smspark.event.TerminatedParkingEvent
import se.tortenix.smspark.fragment.TerminateDialogFragment
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.util.DialogUtils
import se.tortenix.smspark.util.SafeRunner
import se.tortenix.smspark.view.ReceiptView
import se.tortenix.smspark.view.timepicker.OnTimeChangedListener
import se.tortenix.smspark.view.timepicker.TimePicker

/**
 * The details of one parking: its receipt and, while it runs, the change of its stop time and its
 * stop. ParkingActivity opens it with the sticky ParkingNumberEvent (the parking is then fetched
 * by number) and the ticket cards with the sticky ParkingActiveEvent (the parking itself); the
 * flag of either opens the change of time at once. Each result closes the screen and goes to
 * ParkingActivity as a sticky event, which shows its receipt there: ExtendedParkingEvent for a
 * new stop time, AlteredParkingFlagEvent for a stop and AlteredParkingEvent for a repeating
 * parking that stops renewing.
 */
class ParkingDetailsActivity : AppRegRedirectActivity(), OnTimeChangedListener {

    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()

    private var parking: Parking? = null
    private var openChangeTime = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parking_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TimePicker>(ResourceIds.parkingDetailsTimePicker).setOnTimeChangedListener(this)
        findViewById<Button>(ResourceIds.btnChangeTimeExpand).setOnClickListener {
            val container = findViewById<View>(ResourceIds.containerTimePicker)
            container.isVisible = !container.isVisible
        }
        findViewById<Button>(ResourceIds.extendButton).setOnClickListener { changeStopTime() }
        findViewById<Button>(ResourceIds.btnTerminate).setOnClickListener { confirmStop() }
        analytics.logEvent(analyticsEvents.ticketDetailLanded())
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        analytics.logEvent(analyticsEvents.ticketDetailDismissed())
        super.onBackPressed()
    }

    /**
     * The parking is fetched here too: ParkingActivity's own request may be answered before this
     * screen subscribes.
     */
    @Subscribe(sticky = true)
    fun onParkingNumber(event: ParkingNumberEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        openChangeTime = event.active
        BusProvider.getBus().post(StringEvent(event.parkingNumber))
    }

    @Subscribe(sticky = true)
    fun onParkingSelected(event: ParkingActiveEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        openChangeTime = event.active
        showParking(event.parking)
    }

    @Subscribe
    fun onParkingLoaded(event: ParkingDetailsEvent) {
        showParking(event.parking)
    }

    /**
     * A new receipt each time, since a bound ReceiptView only hides rows. A future parking can't be
     * stopped or changed yet; a repeating one can only stop renewing.
     */
    private fun showParking(parking: Parking) {
        this.parking = parking
        val receiptView = ReceiptView(this)
        receiptView.bind(getString(R.string.parking_details_title), parking, null, null, ReceiptView.ReceiptPurpose.NEW_PARKING)
        val container = findViewById<FrameLayout>(ResourceIds.parkingContainer)
        container.removeAllViews()
        container.addView(receiptView)

        val futureParking = parking.parkingStatus == "FUTURE"
        val showChangeTime = parking.isStoppable && !parking.isRepeating && !futureParking
        findViewById<View>(ResourceIds.clChangeTime).isVisible = showChangeTime
        findViewById<View>(ResourceIds.containerTimePicker).isVisible = showChangeTime && openChangeTime
        val terminateButton = findViewById<Button>(ResourceIds.btnTerminate)
        terminateButton.isVisible = (parking.isStoppable || parking.isRepeating) && !futureParking
        terminateButton.setText(if (parking.isRepeating) R.string.terminate_repeating else R.string.terminate)
    }

    /**
     * The picked length counts from now, as when the parking started.
     */
    private fun newStopTime(): Int {
        val minutes = findViewById<TimePicker>(ResourceIds.parkingDetailsTimePicker).duration
        return (System.currentTimeMillis() / 1000).toInt() + minutes * 60
    }

    override fun onPickerOpened() {}

    override fun onTimeChanged() {
        findViewById<TextView>(ResourceIds.timePickerEndTimeText).text =
                getString(R.string.parking_details_new_stop_time, DateTimeUtils.formatDateTimeAt(newStopTime()))
    }

    override fun onPickerClosed() {}

    private fun changeStopTime() {
        val parking = parking ?: return
        val picker = findViewById<TimePicker>(ResourceIds.parkingDetailsTimePicker)
        if (picker.duration == 0) {
            picker.showError()
            return
        }
        showProgress(true)
        BusProvider.getBus().post(ExtendParkingEvent(parking.number, newStopTime()))
    }

    private fun showProgress(show: Boolean) {
        findViewById<View>(ResourceIds.timePickerProgressBar).isVisible = show
        findViewById<Button>(ResourceIds.extendButton).isEnabled = !show
    }

    private fun confirmStop() {
        val parking = parking ?: return
        analytics.logEvent(analyticsEvents.ticketEndParkingTapped())
        TerminateDialogFragment.forParking(parking).show(supportFragmentManager, "dialog")
    }

    @Subscribe
    fun onStopTimeChanged(event: ParkingChangedEvent) {
        val oldStopTime = parking?.endtime ?: return
        val changed = event.parking
        analytics.logEvent(analyticsEvents.ticketChangedTime(changed.endtime, changed.estimatedFee, oldStopTime))
        EventBus.getDefault().postSticky(ExtendedParkingEvent(changed))
        finish()
    }

    @Subscribe
    fun onParkingTerminated(event: TerminatedParkingEvent) {
        EventBus.getDefault().postSticky(AlteredParkingFlagEvent(event.terminatedResponse, true))
        finish()
    }

    @Subscribe
    fun onRepeatingParkingTerminated(event: AlteredParkingResponseEvent) {
        EventBus.getDefault().postSticky(AlteredParkingEvent(event.alteredParkingResponse))
        finish()
    }

    @Subscribe
    fun onApiErrorEvent(event: ApiErrorEvent2) {
        showProgress(false)
        val text = event.apiError?.errorMessageUser?.takeIf { it.isNotBlank() } ?: event.apiError?.httpCode.toString()
        SafeRunner.runSafely {
            DialogUtils.showAlert(this, getString(R.string.error_message_title), text)
        }
    }
}
