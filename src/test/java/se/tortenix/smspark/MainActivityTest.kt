/*
 * Checks how MainActivity routes a launch. Built through setup with a given intent, it starts one
 * next screen, which route() reads back from the Application's queue of started activities. Stored
 * preferences choose between intro, registration and the parking screen. A deep link's zonecode
 * and origin query values become extras of the parking screen's start, and a notification extra
 * selects the ongoing-parkings view. The static query parser is also checked on its own.
 */
package se.tortenix.smspark

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import se.tortenix.server.Server
import se.tortenix.smspark.util.preferences.SharedAppPreferences

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = Server(0)

    @After
    fun stopServer() = server.stop()

    /** Opens MainActivity with the intent and returns the screen it routes to. */
    private fun route(intent: Intent): Intent? {
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Null when MainActivity started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun main() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /**
     * setClass makes the VIEW intent explicit, so it is delivered to MainActivity with its data
     * intact.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    @Test
    fun withoutAFinishedLoginTheIntroOrTheRegistrationOpens() {
        AppHost.start(server.url())
        assertEquals(IntroActivity::class.java.name, route(main())!!.component!!.className)
        // Preferences are changed in place between routes, and each route builds a new
        // MainActivity that reads them again.
        SharedAppPreferences.requireInstance().isIntroFlowFinished = true
        assertEquals(AppRegActivity::class.java.name, route(main())!!.component!!.className)
        // an app code alone, with the login flow unfinished, is not logged in
        SharedAppPreferences.requireInstance().appCode = "code"
        assertEquals(AppRegActivity::class.java.name, route(main())!!.component!!.className)
    }

    @Test
    fun aLinkWithZoneCodeAndOriginOpensTheParkingScreenWithThem() {
        AppHost.start(server.url(), AppHost.registerAccount(server, "+46701234567", "198001011234"))
        // origin's %20 decodes to a space, and zonecode arrives as an int extra.
        val started = route(link("smspark://park?zonecode=4101&origin=a%20b"))!!
        assertEquals(ParkingActivity::class.java.name, started.component!!.className)
        assertEquals("param_start", started.getStringExtra("arg_start_view"))
        assertEquals(4101, started.getIntExtra("zonecode", 0))
        assertEquals("a b", started.getStringExtra("origin"))
    }

    @Test
    fun aLinkWithoutAUsableZoneCodeOrOriginOpensTheStartScreen() {
        AppHost.start(server.url(), AppHost.registerAccount(server, "+46701234567", "198001011234"))
        // Every case must still start the parking screen on its start view, just without a
        // zonecode extra.
        for (uri in listOf("smspark://park?zonecode=12a&x=1", "smspark://park?zonecode=1234567890", "smspark://park", "smspark://park?x")) {
            val started = route(link(uri))!!
            assertEquals("param_start", started.getStringExtra("arg_start_view"))
            assertFalse(started.hasExtra("zonecode"))
        }
    }

    @Test
    fun theOpenedAppEventTellsALauncherStartFromALink() {
        val app = AppHost.start(server.url(), AppHost.registerAccount(server, "+46701234567", "198001011234"))
        // the launcher names itself as the referrer, as Android does for every start it makes
        val launcher = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).create()
        // mReferrer is the private Activity field behind getReferrer. It is set before start so
        // that this launch reads as a launcher's.
        ReflectionHelpers.setField(launcher.get(), "mReferrer", "com.android.launcher3")
        launcher.start().stop()
        route(link("smspark://park?zonecode=4101&origin=qr"))
        val opened = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.filter { it.startsWith("Common: Opened App") }
        // One event per start, in order: the launcher start logs Direct with no origin, and the
        // link logs Deep Link with its origin.
        assertEquals(2, opened.size)
        assertTrue(opened[0], opened[0].contains("Source=Direct") && !opened[0].contains("Origin"))
        assertTrue(opened[1], opened[1].contains("Source=Deep Link") && opened[1].contains("Origin=qr"))
    }

    @Test
    fun aNotificationTapOpensTheOngoingParkings() {
        AppHost.start(server.url(), AppHost.registerAccount(server, "+46701234567", "198001011234"))
        val started = route(main().putExtra("notification", true))!!
        assertEquals("param_ongoing_parkings", started.getStringExtra("arg_start_view"))
    }

    @Test
    fun queryParamsSplitAtTheFirstEqualsSignDecodeAndLetLaterKeysWin() {
        // Trace: zonecode appears twice and the later 2 wins. origin is split at its first = and
        // only then decoded, so %3D becomes a literal = in the value. x=y=z splits once, giving
        // y=z.
        val params = MainActivity.parseQueryParams("zonecode=1&origin=a%20b%3Dc&zonecode=2&x=y=z")
        assertEquals(mapOf("zonecode" to "2", "origin" to "a b=c", "x" to "y=z"), params)
        // As pinned here, a pair without = and a null query throw these exceptions rather than
        // returning a map.
        assertThrows(StringIndexOutOfBoundsException::class.java) { MainActivity.parseQueryParams("novalue") }
        assertThrows(NullPointerException::class.java) { MainActivity.parseQueryParams(null) }
        // A key absent from the query maps to null.
        assertNull(MainActivity.parseQueryParams("a=1")["b"])
    }
}
