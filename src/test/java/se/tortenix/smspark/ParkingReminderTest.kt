/*
 * Tests the parking alarms with Robolectric against a fresh Server. A parking started through the
 * event bus must leave two AlarmManager alarms: a reminder twenty minutes before its end and an
 * expiry a minute after it. Both alarms move when the parking is extended and disappear when it is
 * stopped or its notification is tapped. The helpers read the shadow AlarmManager's scheduled
 * alarms and the "parking_number" extra of each alarm's PendingIntent, so every check works on
 * what the app handed to the system. app must be set, by startParking or AppHost.start, before
 * alarms() or fire() run.
 */
package se.tortenix.smspark

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import se.tortenix.server.Server
import se.tortenix.smspark.alarm.AlarmSender
import se.tortenix.smspark.api.model.DurationParkingTime
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ExtendParkingEvent
import se.tortenix.smspark.event.TerminateParkingEvent
import se.tortenix.smspark.event.ParkingSessionEvent
import se.tortenix.smspark.model.Vehicle

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ParkingReminderTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Server,
     * which stopServer stops afterwards.
     */
    private val server = Server(0)
    /**
     * Read by alarms(), fire() and launcherRoute() for their system services, so any of them
     * called before a test sets it throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    @After
    fun stopServer() = server.stop()

    /**
     * triggerAtTime of these alarms is in milliseconds, which is why every caller divides it by
     * 1000 before comparing with seconds.
     */
    private fun alarms(): List<ScheduledAlarm> =
            shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * The !! fails the test at once if an alarm's PendingIntent carries no "parking_number" extra.
     */
    private fun numberOf(alarm: ScheduledAlarm) = shadowOf(alarm.operation).savedIntent.getStringExtra("parking_number")!!

    /** Logs in and starts an hour's parking in zone 4102 as StartParkingFragment does; returns the time it ends. */
    private fun startParking(): Long {
        // The account is registered on the server first, and the code it yields is what
        // AppHost.start logs in with.
        app = AppHost.start(server.url(), AppHost.registerAccount(server, "0701234567", "19800101-1234"))
        BusProvider.getBus().post(ParkingSessionEvent(4102, DurationParkingTime(3600), false, null, null, Vehicle("ABC123")))
        // Taken after the post, so it can differ slightly from the end the app computes;
        // assertAlarmsAround allows 5 seconds either way for that.
        val end = System.currentTimeMillis() / 1000 + 3600
        // The two alarms, reminder and expiry, are what marks the start as finished.
        AppHost.waitFor("the parking's alarms") { alarms().size == 2 }
        return end
    }

    private fun assertAlarmsAround(end: Long) {
        // Sorting puts the earlier reminder first whatever order the shadow lists them in.
        val times = alarms().map { it.triggerAtTime / 1000 }.sorted()
        // Example: with end = 10000 the reminder must fall within 5 of 8800 (20 minutes before)
        // and the expiry within 5 of 10060 (a minute after).
        assertEquals(end - 20 * 60.0, times[0].toDouble(), 5.0)
        assertEquals(end + 60.0, times[1].toDouble(), 5.0)
    }

    @Test
    fun startingAndExtendingAParkingSetsItsReminderAndExpiryAlarms() {
        val end = startParking()
        assertAlarmsAround(end)

        // Both alarms of one parking carry the same number, so either can supply it.
        val number = numberOf(alarms()[0])
        val newEnd = end + 1800
        BusProvider.getBus().post(ExtendParkingEvent(number, newEnd.toInt()))
        // Waiting until every alarm lies past the old expiry (end + 60) proves both alarms moved,
        // not just one.
        AppHost.waitFor("the moved alarms") { alarms().all { it.triggerAtTime / 1000 > end + 60 } }
        // Still two, so the old alarms were replaced rather than joined by new ones.
        assertEquals(2, alarms().size)
        assertAlarmsAround(newEnd)
    }

    /** Fires the alarm and returns the notification that it posts. */
    private fun fire(alarm: ScheduledAlarm): Notification {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clearing first makes the wait below see only the notification this alarm posts, not one
        // left by an earlier fire.
        manager.cancelAll()
        val notifications = shadowOf(manager)
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).fireAlarm(alarm)
        AppHost.waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        // Reminder and expiry are both read under id 1, so the expiry's notification replaces the
        // reminder's rather than adding a second.
        return notifications.getNotification(1)
    }

    @Test
    fun aFiredReminderShowsANotificationWhoseTapCancelsTheAlarmsAndOpensTheTickets() {
        startParking()
        // The destructuring treats the first listed alarm as the reminder and the second as the
        // expiry, so it depends on the order alarms() returns.
        val (reminder, expiry) = alarms()
        val number = numberOf(reminder)
        val notification = fire(reminder)
        assertEquals("smspark channel id", notification.channelId)
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.notification_reminder_message, "ABC123"), shadowOf(notification).contentText)
        assertTrue(shadowOf(notification).isOngoing)
        // The reminder has exactly one action; its intent opens ParkingActivity at the details
        // view of this parking's number.
        val editTime = notification.actions.single()
        assertEquals(app.getString(R.string.edit_time), editTime.title)
        val details = shadowOf(editTime.actionIntent).savedIntent
        assertEquals(ParkingActivity::class.java.name, details.component!!.className)
        assertEquals("param_parking_details", details.getStringExtra("arg_start_view"))
        assertEquals(number, details.getStringExtra("parking_number"))

        val ended = fire(expiry)
        assertEquals(app.getString(R.string.notification_end_message, "ABC123"), shadowOf(ended).contentText)
        // Unlike the reminder, the expiry notification is not ongoing and offers no actions.
        assertFalse(shadowOf(ended).isOngoing)
        assertEquals(null, ended.actions)

        // The reminder's content intent is followed after the expiry has fired; it must open page
        // 1 of the pager and leave no alarm scheduled.
        val opened = AppHost.follow(shadowOf(notification.contentIntent).savedIntent)
        assertEquals(ParkingActivity::class.java, opened.javaClass)
        assertEquals(1, opened.findViewById<ViewPager>(R.id.parkingViewPager).currentItem)
        assertTrue(alarms().isEmpty())
        assertFalse(AlarmSender.hasScheduledAlarms(app))
    }

    /** The screen that the launcher's MainActivity routes to. */
    private fun launcherRoute(): String? {
        // MainActivity routes by starting another activity with an "arg_start_view" extra, and
        // nextStartedActivity reads that started intent.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        return shadowOf(app).nextStartedActivity.getStringExtra("arg_start_view")
    }

    @Test
    fun stoppingAParkingCancelsItsAlarmsAndTheLauncherThenOpensTheStartScreen() {
        startParking()
        val parking = Parking()
        // A bare Parking holding only the number taken from an alarm is all that
        // TerminateParkingEvent is given here.
        parking.number = numberOf(alarms()[0])
        // While a parking runs the launcher routes to the ongoing parkings; after the stop it
        // routes to the start screen.
        assertEquals("param_ongoing_parkings", launcherRoute())

        BusProvider.getBus().post(TerminateParkingEvent(parking))
        AppHost.waitFor("the cancelled alarms") { alarms().isEmpty() }
        assertEquals("param_start", launcherRoute())
    }

    private fun parking(number: String, endtime: Long, repeating: Boolean = false) = Parking().apply {
        this.number = number
        this.endtime = endtime.toInt()
        isStoppable = true
        isRepeating = repeating
    }

    @Test
    fun underTwentyMinutesLeftSetsOnlyTheExpiryAlarmAndNoEndOrARepeatingParkingNone() {
        // These tests call AlarmSender directly and need no server, hence the empty url.
        app = AppHost.start("")
        val now = System.currentTimeMillis() / 1000
        AlarmSender.scheduleParkingAlarms(app, parking("1", now + 600))
        AlarmSender.scheduleParkingAlarms(app, parking("2", 0))
        AlarmSender.scheduleParkingAlarms(app, parking("3", now + 3600, repeating = true))
        // Parking 1 ends in 600 s, under the reminder's 20 minutes, so only its expiry at now +
        // 660 is set; endtime 0 and the repeating parking 3 set nothing.
        assertEquals(listOf(now + 660), alarms().map { it.triggerAtTime / 1000 })
    }

    @Test
    fun cancellingOneParkingLeavesTheOthersAlarmsAndCancellingAllLeavesNone() {
        app = AppHost.start("")
        val end = System.currentTimeMillis() / 1000 + 3600
        val first = parking("1", end)
        AlarmSender.scheduleParkingAlarms(app, first)
        AlarmSender.scheduleParkingAlarms(app, parking("2", end))

        AlarmSender.cancelParkingAlarms(app, first)
        // Both remaining alarms belong to parking 2, so cancelling one parking touches only its
        // own pair.
        assertEquals(listOf("2", "2"), alarms().map { numberOf(it) })
        assertTrue(AlarmSender.hasScheduledAlarms(app))

        AlarmSender.cancelAllAlarms(app)
        assertTrue(alarms().isEmpty())
        assertFalse(AlarmSender.hasScheduledAlarms(app))
    }
}
