/*
 * Kotlin extensions on Joda DateTime for display: the weekday name, whether the date is today,
 * tomorrow or yesterday, and whether the instant falls within the coming week.
 */
package se.tortenix.smspark.util

import net.danlew.android.joda.DateUtils
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/**
 * The EEEE pattern prints the full weekday name in the default locale.
 */
fun DateTime.getDayOfWeekString(): String = DateTimeFormat.forPattern("EEEE").print(this)
fun DateTime.isToday(): Boolean = DateUtils.isToday(this)
/**
 * Compares calendar dates in the default time zone and ignores the time of day.
 */
fun DateTime.isTomorrow(): Boolean = LocalDate.now().plusDays(1).compareTo(LocalDate(this)) == 0
/**
 * The same calendar comparison as isTomorrow, one day back.
 */
fun DateTime.isYesterday(): Boolean = LocalDate.now().minusDays(1).compareTo(LocalDate(this)) == 0
/**
 * True only for instants after now and less than seven days plus one second ahead.
 */
fun DateTime.withinOneWeekFromNow(): Boolean = this.isBefore(DateTime.now().plusDays(7).plusSeconds(1)) && this.isAfterNow
