/*
 * Checks the app's first start under Robolectric with an empty server address. A fresh install
 * lands on IntroActivity, whose Next button moves the pager, and the opened-app event carries
 * startup user properties. The second test pauses and stops the intro. It checks that the
 * closed-app event reports the session length UsageTimer held when the screen was left.
 */
package se.tortenix.smspark

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.smspark.util.UsageTimer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun freshInstallOpensTheIntroAndNextMovesToTheSecondPage() {
        val app = AppHost.start("")
        // AppHost.follow goes through every screen the launcher start opens, so the result is the
        // first one that stays.
        val activity = AppHost.follow(app.packageManager.getLaunchIntentForPackage(app.packageName))
        assertEquals(IntroActivity::class.java, activity.javaClass)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(0, pager.currentItem)
        assertEquals(app.getString(R.string.onboarding_welcome),
                pager.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())

        activity.findViewById<android.view.View>(R.id.next_btn).performClick()
        assertEquals(1, pager.currentItem)

        // the opened-app event reaches the analytics provider with the startup user properties
        val opened = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.single { it.startsWith("Common: Opened App") }
        assertTrue(opened, opened.contains("Preferred Font Size=Default")
                && opened.contains("Has EasyPark App=false") && opened.contains("Migration Status="))
    }

    @Test
    fun theClosedAppEventCountsTheSessionUpToTheLastScreenLeft() {
        AppHost.start("")
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup()
        intro.pause()
        // Read right after the pause: the closed event must report this value, not the longer time
        // up to the stop.
        val used = UsageTimer.getInstance().elapsedSeconds
        // a second and more away from the app, by the timer's clock whichever clock it reads
        Thread.sleep(1100)
        // Two seconds of looper time let anything scheduled after the pause run before the stop.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        intro.stop()
        val closed = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.single { it.startsWith("Common: Closed App") }
        assertTrue(closed, closed.contains("Session length=$used"))
    }
}
