/*
 * Opens the parking screen the way a launcher tap does: a registered account, then follow()
 * through MainActivity's routing. It then checks the screen's tab strip and its side drawer.
 * Analytics events are looked up in the log the app writes under the AnalyticsTracker tag.
 */
package se.tortenix.smspark

import android.view.Gravity
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.view.SlidingTabLayout

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val server = Server(0)

    @After
    fun stop() = server.stop()

    private fun open(): ParkingActivity {
        val app = AppHost.start(server.url(), AppHost.registerAccount(server, "+46701234567", "198001011234"))
        // The launch intent goes through MainActivity, which starts ParkingActivity for a finished
        // login; the cast fails if any other screen ends the chain.
        return AppHost.follow(app.packageManager.getLaunchIntentForPackage(app.packageName)) as ParkingActivity
    }

    /**
     * The trailing space stops an event name from matching a longer one that begins with it.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").any { it.msg.startsWith("$event ") }

    /** Runs the drawer's slide: the host draws no frames, whose drawing would move it. */
    private fun slide(drawer: DrawerLayout) = repeat(50) {
        // 50 steps of 20 ms give one second of looper time, and computeScroll moves the drawer one
        // step of its settling each time.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        drawer.computeScroll()
    }

    @Test
    fun tabsShowTheirPagesAndLogTheChange() {
        val activity = open()
        val pager = activity.findViewById<ViewPager>(R.id.parkingViewPager)
        val tabs = activity.findViewById<SlidingTabLayout>(R.id.parkingSlidingTabs)
        // The strip holds one TextView per page, in pager order.
        assertEquals(listOf("Park", "Tickets", "My account"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as android.widget.TextView).text.toString() })

        tabs.getChildAt(2).performClick()
        assertEquals(2, pager.currentItem)
        assertTrue(tabs.getChildAt(2).isSelected)
        assertTrue(logged("Navigation: Navigated To Account"))
        tabs.getChildAt(1).performClick()
        assertTrue(logged("Navigation: Navigated To Tickets"))
    }

    @Test
    fun theToolbarOpensTheDrawerAndBackClosesIt() {
        val activity = open()
        val drawer = activity.findViewById<DrawerLayout>(R.id.parkingDrawerLayout)
        // The drawer toggle is found below as the first ImageButton among the toolbar's children.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().first().performClick()
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        assertTrue(logged("More: Landed On More Screen"))

        // With the drawer open, back closes it and leaves the activity running.
        activity.onBackPressed()
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertFalse(activity.isFinishing)
    }
}
