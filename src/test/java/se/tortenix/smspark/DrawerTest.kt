/*
 * Drives the side-drawer entries of the main screen against a local Server. Each test starts the
 * app with a registered app code, or with one the server does not know, and opens ParkingActivity.
 * It then taps an entry and checks the intent it starts, read from the Application's queue of
 * started activities. Browser links need a resolver registered before the tap. Logout is checked
 * across preferences, database tables, the MigrationManager and the analytics log.
 */
package se.tortenix.smspark

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.aboutlibraries.ui.LibsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.VehicleDao
import se.tortenix.smspark.database.ZoneDao
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.preferences.SharedAppPreferences
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val server = Server(0)
    private val phone = "+46701234567"
    /**
     * Read through a getter because AppHost.start creates the Application lazily, after this test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var parking: ActivityController<ParkingActivity>

    @After
    fun close() {
        // a screen left open would stay registered on the app's buses, which outlive the test
        if (::parking.isInitialized) parking.close()
        server.stop()
    }

    /** The main screen of a user whose app code the server knows, or of one it doesn't. */
    private fun openMainScreen(appCode: String = AppHost.registerAccount(server, phone, "198506061234")) {
        AppHost.start(server.url(), appCode)
        parking = Robolectric.buildActivity(ParkingActivity::class.java).setup()
    }

    private fun tap(id: Int) = parking.get().findViewById<View>(id).performClick()

    /**
     * Removes and returns the next queued start, or null. Each call consumes one intent, so
     * assertions take them in the order the app started them.
     */
    private fun opened(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun howTheAppWorksOpensAndItsLicencesLinkOpensTheLibrariesScreen() {
        openMainScreen()
        tap(R.id.drawer_summary)
        // follow starts the intent's screen and any screen it starts in turn, returning the last
        // one.
        val info = AppHost.follow(opened())
        assertTrue(info is InfoHowAppWorkActivity)
        info.findViewById<View>(R.id.licensesTextView).performClick()
        val libraries = AppHost.follow(opened())
        assertTrue(libraries is LibsActivity)
        assertEquals(app.getString(R.string.licenses), (libraries as LibsActivity).supportActionBar!!.title)
        // the list loads on a background task: once it shows, none of that work is left to land in a later test
        val list = libraries.findViewById<RecyclerView>(com.mikepenz.aboutlibraries.R.id.cardListView)
        AppHost.waitFor("the libraries") { list.adapter!!.itemCount > 0 }
        // One more second of looper time runs the delayed posts the list leaves behind.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun paymentInfoOpensThePaymentWebLoginPage() {
        openMainScreen()
        tap(R.id.drawer_payment_info)
        val intent = opened()!!
        // The parking screen is paused, as Android does when another screen covers it, before the
        // payment screen is built from the drawer's intent.
        parking.pause()
        val info = Robolectric.buildActivity(InfoPaymentActivity::class.java, intent).setup()
        val button = info.get().findViewById<Button>(R.id.paymentOption)
        button.performClick()
        // The button stays disabled while its request for the payment link is in flight, and is
        // enabled again once the page opens.
        assertFalse(button.isEnabled)
        var page: Intent? = null
        // The lambda keeps the intent it finds, since opened() consumes it. The page URL must
        // carry a word-character token and in_app=true.
        AppHost.waitFor("the payment page") { page = opened(); page != null }
        assertTrue(page!!.dataString, page!!.dataString!!.matches(Regex(".*/web/payment\\?token=\\w+&in_app=true")))
        assertTrue(button.isEnabled)
        info.close()
    }

    @Test
    fun theCompanyAndQuestionsLinksOpenInTheBrowserAndShareOffersTheAppText() {
        openMainScreen()
        // Each pair is a drawer item and the string resource holding the URL it must open.
        for ((item, url) in listOf(R.id.drawer_company to R.string.company_parking_url, R.id.drawer_questions to R.string.common_questions_url)) {
            // a phone has a browser for web links
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(url)))
            shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            })
            tap(item)
            assertEquals(view.data, opened()!!.data)
        }

        tap(R.id.drawer_share)
        val chooser = opened()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent comes wrapped in the chooser's EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(app.getString(R.string.try_sms_park), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun logOutClearsTheUsersDataAndOpensRegistration() {
        openMainScreen()
        val migration = GlobalContext.get().get<MigrationManager>()
        // The phone number arrives from the server asynchronously; waiting for it gives logout a
        // stored account to clear.
        AppHost.waitFor("the account") { migration.getPhoneNumber() == phone }
        val database = SmsparkDatabaseHelper.getInstance(app).writableDatabase
        // A vehicle and a zone are stored so that the empty tables checked after logout show that
        // logout removed them.
        VehicleDao(database).insert(Vehicle("ABC123", "Car"))
        ZoneDao(database).save(Zone(4101))

        tap(R.id.drawer_logout)
        assertEquals(AppRegActivity::class.java.name, opened()!!.component!!.className)
        assertTrue(parking.get().isFinishing)
        val prefs = SharedAppPreferences.requireInstance()
        assertEquals("", prefs.appCode)
        assertFalse(prefs.isLoginFlowFinished)
        assertTrue(VehicleDao(database).all.isEmpty())
        assertTrue(ZoneDao(database).all.isEmpty())
        assertNull(migration.getPhoneNumber())
        // ShadowLog keeps the app's Log output, and analytics events appear there under this tag.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").any { it.msg.startsWith("Common: Logged Out") })
    }

    @Test
    fun anAppCodeTheServerDoesNotKnowShowsAnErrorWhoseOkLogsOut() {
        openMainScreen("unknown")
        var dialog: AlertDialog? = null
        // getLatestDialog is null until a dialog is shown, hence the cast to a nullable type.
        AppHost.waitFor("the error") { dialog = ShadowDialog.getLatestDialog() as AlertDialog?; dialog != null }
        assertEquals("This app is not registered. Please register it again.", dialog!!.findViewById<TextView>(android.R.id.message)!!.text)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work the OK button posted before the started screen is read.
        ShadowLooper.idleMainLooper()
        assertEquals(AppRegActivity::class.java.name, opened()!!.component!!.className)
        assertEquals("", SharedAppPreferences.requireInstance().appCode)
    }
}
