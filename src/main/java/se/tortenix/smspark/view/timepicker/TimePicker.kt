package se.tortenix.smspark.view.timepicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.LongTermParkingTime
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.ZoneRestriction
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.ViewAnimations

/**
 * The start-parking time picker. The parking length is swiped on a TimeSwipeView, and the line
 * above it shows that length. The zone's restriction decides whether the length is sent as a
 * duration or as the restriction's stop time (ParkingTimeCalculator.createParkingTime). In
 * long-term mode a list of the zone's long-term options takes the place of the swipe.
 */
class TimePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    TimeSwipeView.TimeSwipeListener {

    private val calculator = ParkingTimeCalculator()
    private val durationText = TextView(context)
    private val timeSwipeView = TimeSwipeView(context, null)
    private val longTermPicker = Spinner(context)
    private var listener: OnTimeChangedListener? = null
    private var zone: Zone? = null
    private var restriction: ZoneRestriction? = null
    private var longTerm = false
    // True from the first change of a swipe until the swipe comes to rest.
    private var picking = false

    /**
     * The picked length in minutes, 0 until one is picked.
     */
    var duration = 0
        private set

    /**
     * The picked long-term option in long-term mode (an undefined, invalid one while the zone has
     * none); otherwise the picked length under the zone's restriction.
     */
    val parkingTime: ParkingTime
        get() {
            if (longTerm) {
                val option = zone?.longTermList?.getOrNull(longTermPicker.selectedItemPosition)
                return option?.id?.let { LongTermParkingTime(it, option.isRenewable) }
                    ?: LongTermParkingTime(LongTermParkingTime.LongTermDuration.UNDEFINED.toString(), false)
            }
            return calculator.createParkingTime(restriction, duration * 60)
        }

    init {
        orientation = VERTICAL
        durationText.id = R.id.timePickerDurationText
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        durationText.setTextColor(ContextCompat.getColor(context, R.color.black_text))
        addView(durationText)
        timeSwipeView.id = R.id.timeSwipeView
        timeSwipeView.setTimeSwipeListener(this)
        addView(timeSwipeView, LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPixelsInt(context, 72f)))
        longTermPicker.id = R.id.longTermPicker
        longTermPicker.visibility = View.GONE
        addView(longTermPicker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        showDuration()
    }

    override fun onTimeChanged(minutes: Int) {
        // A touch that does not change the time (a tap, or a scroll of the page) opens nothing.
        if (!picking && minutes != duration) {
            picking = true
            listener?.onPickerOpened()
        }
        duration = minutes
        showDuration()
    }

    override fun onTimeSelected(minutes: Int) {
        if (!picking && minutes == duration) {
            return
        }
        duration = minutes
        showDuration()
        listener?.onTimeChanged()
        if (picking) {
            picking = false
            listener?.onPickerClosed()
        }
    }

    fun setOnTimeChangedListener(listener: OnTimeChangedListener?) {
        this.listener = listener
    }

    /**
     * Back to no time picked, with the restriction that was checked for the last time dropped.
     */
    fun reset() {
        duration = 0
        picking = false
        restriction = null
        timeSwipeView.setTimeMinutes(0)
        showDuration()
    }

    /**
     * The long-term options come from the zone; the same zone again keeps the option picked.
     */
    fun setZone(zone: Zone?) {
        if (zone == this.zone) {
            return
        }
        this.zone = zone
        val names = zone?.longTermList.orEmpty().map { it.name.orEmpty() }
        longTermPicker.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names)
    }

    fun setLongTerm(longTerm: Boolean) {
        this.longTerm = longTerm
        timeSwipeView.visibility = if (longTerm) View.GONE else View.VISIBLE
        longTermPicker.visibility = if (longTerm) View.VISIBLE else View.GONE
        showDuration()
    }

    fun setZoneRestriction(restriction: ZoneRestriction?) {
        this.restriction = restriction
    }

    fun showError() {
        ViewAnimations.animateBackgroundColor(this, R.color.faded_sms_park_red, R.color.white)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        timeSwipeView.isEnabled = enabled
        longTermPicker.isEnabled = enabled
    }

    private fun showDuration() {
        durationText.visibility = if (longTerm) View.GONE else View.VISIBLE
        durationText.text = calculator.formatDuration(duration * 60, context)
    }
}
