package se.tortenix.smspark

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartTest {

    @Test
    fun freshInstallOpensTheIntroAndNextMovesToTheSecondPage() {
        val app = AppHost.start("")
        val activity = AppHost.follow(app.packageManager.getLaunchIntentForPackage(app.packageName))
        assertEquals(IntroActivity::class.java, activity.javaClass)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(0, pager.currentItem)
        assertEquals(app.getString(R.string.onboarding_welcome),
                pager.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())

        activity.findViewById<android.view.View>(R.id.next_btn).performClick()
        assertEquals(1, pager.currentItem)
    }
}
