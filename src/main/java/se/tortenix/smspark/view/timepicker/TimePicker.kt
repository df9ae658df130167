/*
 * Builds its child views in code and holds the duration, zone, restriction and long-term mode as
 * fields. TimeSwipeView reports every change through onTimeChanged and the resting value through
 * onTimeSelected. These update the texts and drive the listener's open, change and close calls.
 * showDuration redraws the texts from the fields after each change. The price appears only once
 * setZoneRestriction supplies a restriction, and parkingTime reads the state back out.
 */
package se.tortenix.smspark.view.timepicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import se.tortenix.smspark.R
import se.tortenix.smspark.adapters.LongTermAdapter
import se.tortenix.smspark.api.model.LongTerm
import se.tortenix.smspark.api.model.LongTermParkingTime
import se.tortenix.smspark.api.model.ParkingTime
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.ZoneRestriction
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.util.ViewAnimations

/**
 * The start-parking time picker. The parking length is swiped on a TimeSwipeView; the lines above
 * it show that length, the end time it gives and, once the zone check has answered, its price. The
 * zone's restriction decides whether the length is sent as a duration or as the restriction's stop
 * time (ParkingTimeCalculator.createParkingTime), and ends it early when the time is not allowed
 * (computeEndTimestamp). In long-term mode a list of the zone's long-term options, after a row that
 * asks for one, takes the place of the swipe.
 */
class TimePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    TimeSwipeView.TimeSwipeListener {

    /**
     * Works in seconds, so every call below multiplies duration by 60.
     */
    private val calculator = ParkingTimeCalculator()
    private val durationText = TextView(context)
    private val endTimeText = TextView(context)
    private val costText = TextView(context)
    private val timeSwipeView = TimeSwipeView(context, null)
    /**
     * Hidden until setLongTerm(true), which swaps it with timeSwipeView.
     */
    private val longTermPicker = Spinner(context)
    private val longTermAdapter = LongTermAdapter(context)
    /**
     * Nullable, so the safe calls drop any event that arrives before a listener is set.
     */
    private var listener: OnTimeChangedListener? = null
    private var zone: Zone? = null
    /**
     * The restriction given for the current length. When it is null, no price shows and the
     * calculator gets no restriction.
     */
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
     * The picked long-term option in long-term mode (the undefined, invalid first row until one is
     * picked); otherwise the picked length under the zone's restriction.
     */
    val parkingTime: ParkingTime
        get() {
            if (longTerm) {
                // getOrNull covers a selected position outside the list, such as the spinner's
                // invalid position of -1, which falls back to UNDEFINED.
                val option = longTermAdapter.longTerms.getOrNull(longTermPicker.selectedItemPosition)
                return LongTermParkingTime(option?.id ?: UNDEFINED, option?.isRenewable ?: false)
            }
            // For example, 90 minutes reaches the calculator as 5400 seconds.
            return calculator.createParkingTime(restriction, duration * 60)
        }

    init {
        orientation = VERTICAL
        durationText.id = R.id.timePickerDurationText
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        durationText.setTextColor(ContextCompat.getColor(context, R.color.black_text))
        addView(durationText)
        endTimeText.id = R.id.timePickerEndTimeText
        costText.id = R.id.timePickerCostText
        // The end time and the price share the grey colour and the default size.
        for (text in listOf(endTimeText, costText)) {
            text.setTextColor(ContextCompat.getColor(context, R.color.grey_default_text))
            addView(text)
        }
        timeSwipeView.id = R.id.timeSwipeView
        timeSwipeView.setTimeSwipeListener(this)
        // 72 dp tall, converted to whole pixels.
        addView(timeSwipeView, LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPixelsInt(context, 72f)))
        longTermPicker.id = R.id.longTermPicker
        longTermPicker.visibility = View.GONE
        longTermPicker.adapter = longTermAdapter
        addView(longTermPicker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Fills the texts for a duration of 0 before the first swipe.
        showDuration()
    }

    override fun onTimeChanged(minutes: Int) {
        // A touch that does not change the time (a tap, or a scroll of the page) opens nothing.
        if (!picking && minutes != duration) {
            picking = true
            listener?.onPickerOpened()
        }
        // Every change updates the texts live, but the listener hears of the length only in
        // onTimeSelected.
        duration = minutes
        showDuration()
    }

    override fun onTimeSelected(minutes: Int) {
        // A rest on the same length without a swipe, such as a tap, changes nothing and reports
        // nothing.
        if (!picking && minutes == duration) {
            return
        }
        duration = minutes
        // The price shown was checked for the length before; the check of this one replaces it.
        costText.text = ""
        showDuration()
        // Called before onPickerClosed, so the owner sees the new length first.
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
        // Ends any swipe still in progress without calling onPickerClosed.
        picking = false
        restriction = null
        costText.text = ""
        // Moves the swipe view back to 0 so it matches the cleared duration.
        timeSwipeView.setTimeMinutes(0)
        longTermPicker.setSelection(0)
        showDuration()
    }

    /**
     * The long-term options come from the zone; the same zone again keeps the option picked.
     */
    fun setZone(zone: Zone?) {
        // The comparison uses Zone's equals, so an equal zone keeps both the list and the
        // selection.
        if (zone == this.zone) {
            return
        }
        this.zone = zone
        // Row 0 is always the prompt with the UNDEFINED id, so setSelection(0) means nothing is
        // picked. A null zone leaves only that row.
        longTermAdapter.longTerms = listOf(LongTerm(UNDEFINED, context.getString(R.string.time_picker_choose_long_term))) +
            zone?.longTermList.orEmpty()
        longTermAdapter.notifyDataSetChanged()
        longTermPicker.setSelection(0)
    }

    fun setLongTerm(longTerm: Boolean) {
        this.longTerm = longTerm
        timeSwipeView.visibility = if (longTerm) View.GONE else View.VISIBLE
        longTermPicker.visibility = if (longTerm) View.VISIBLE else View.GONE
        // Hides or shows the three text lines to match the mode.
        showDuration()
    }

    fun setZoneRestriction(restriction: ZoneRestriction?) {
        this.restriction = restriction
        // With no restriction the price line is empty. Otherwise the fee is formatted into the
        // cost string.
        costText.text = restriction?.let { context.getString(R.string.time_picker_cost, it.fee) }.orEmpty()
        showDuration()
    }

    fun showError() {
        ViewAnimations.animateBackgroundColor(this, R.color.faded_sms_park_red, R.color.white)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Passed on to the children, because disabling a LinearLayout alone does not stop its
        // children from taking input.
        timeSwipeView.isEnabled = enabled
        longTermPicker.isEnabled = enabled
    }

    private fun showDuration() {
        for (text in listOf(durationText, endTimeText, costText)) {
            text.visibility = if (longTerm) View.GONE else View.VISIBLE
        }
        durationText.text = calculator.formatDuration(duration * 60, context)
        // With no length the end-time line is blank. Otherwise the calculator works out the end
        // with the restriction taken into account.
        endTimeText.text = if (duration > 0) {
            context.getString(R.string.time_picker_end_time,
                DateTimeUtils.formatDateTimeAt(calculator.computeEndTimestamp(restriction, duration * 60)))
        } else ""
    }

    private companion object {
        /**
         * The id text of the undefined long-term duration, used for the prompt row and whenever
         * nothing is picked.
         */
        val UNDEFINED = LongTermParkingTime.LongTermDuration.UNDEFINED.toString()
    }
}
