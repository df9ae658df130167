/*
 * Turns epoch-second timestamps into display strings: a long localized date, a clock time, or a
 * relative day label such as today or a weekday name, falling back to the long date. The labels
 * and time pattern live in this shared singleton. initialize reads them from string resources and
 * from the phone's 12/24-hour setting, and it should run before any formatting. Otherwise the
 * built-in labels stay and the time falls back to 24-hour.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.content.res.Resources
import android.text.format.DateFormat
import android.util.Log
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import se.tortenix.smspark.R

object DateTimeUtils {
    private const val TAG = "DateTimeUtils"

    /**
     * Defaults used until loadLabels replaces them with resource strings.
     */
    private var todayLabel: String = "idag"
    private var tomorrowLabel: String = "imorgon"
    private var yesterdayLabel: String = "igår"

    /**
     * Null until loadTimePattern or the first formatTimeValue call sets it.
     */
    private var timePattern: String? = null

    fun formatDate(date: Int): String {
        return formatDateStyle(toDateTime(date))
    }

    fun formatTime(date: Int) : String {
        val time = toDateTime(date)
        return formatTimeValue(time)
    }

    fun formatDay(date: Int): String {
        val time = toDateTime(date)
        return formatDayLabel(time)
    }

    fun formatDateTimeAt(epochSeconds: Int) : String {
        return "${formatDateTime(toDateTime(epochSeconds))}"
    }

    fun formatDateTime(date: DateTime): String {
        return "${formatDayLabel(date)} ${formatTimeValue(date)}"
    }

    private fun toDateTime(epochSeconds: Int) : DateTime {
        // Seconds are widened to Long before multiplying, so 1,700,000,000 becomes
        // 1,700,000,000,000 ms without Int overflow.
        return DateTime(epochSeconds.toLong() * 1000)
    }

    private fun formatDateStyle(date: DateTime?): String {
        // Style "L-" asks Joda for a long date with no time part, in the locale that LocaleHelper
        // gives for system resources.
        val strPattern = DateTimeFormat.patternForStyle("L-", LocaleHelper.getLocale(Resources.getSystem()))
        val fmt = DateTimeFormat.forPattern(strPattern)
        return fmt.print(date)
    }

    private fun formatTimeValue(time: DateTime): String {
        if(timePattern == null){
            Log.d(TAG, "Time pattern is not setup correctly. Defaulting to 24-hour format.")
            timePattern = "HH:mm"
        }
        return DateTimeFormat.forPattern(timePattern).print(time)
    }

    private fun formatDayLabel(date: DateTime) : String {
        // Branches are tried in order, so a date that is today yields the today label rather than
        // its weekday name.
        return when {
            date.isToday() -> todayLabel
            date.isTomorrow() -> tomorrowLabel
            date.isYesterday() -> yesterdayLabel
            date.withinOneWeekFromNow() -> date.getDayOfWeekString()
            else -> formatDateStyle(date)
        }
    }

    fun initialize(context: Context) {
        loadLabels(context)
        loadTimePattern(context)
    }

    private fun loadLabels(context: Context) {
        todayLabel = context.getString(R.string.time_today)
        tomorrowLabel = context.getString(R.string.time_tomorrow)
        yesterdayLabel = context.getString(R.string.time_yesterday)
    }

    private fun loadTimePattern(context: Context) {
        Log.d(TAG, "Setting up time pattern according to user phone settings.")
        timePattern = if (DateFormat.is24HourFormat(context)) {
            "HH:mm"
        } else {
            "hh:mm a"
        }

    }
}
