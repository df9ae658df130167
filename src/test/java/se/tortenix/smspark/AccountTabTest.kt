/*
 * Robolectric tests of ParkingActivity's account tab, run against a local test Server.
 * openAccountTab registers an account, starts the app against the server and waits until the
 * account shows. The helpers then read MyAccountFragment's views, the latest dialog and the next
 * started activity. The tests cover the shown fields, the web-page buttons and their login links,
 * a card added in the browser, a failed login, hidden and marked fields, and the mapping of
 * payment labels. close stops the activity and the server after each test.
 */
package se.tortenix.smspark

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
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
import se.tortenix.server.Server
import se.tortenix.smspark.analytics.AppUtils
import se.tortenix.smspark.api.model.Account
import se.tortenix.smspark.api.model.Customer
import se.tortenix.smspark.fragment.MyAccountFragment
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.util.md5
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountTabTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own server and no state
     * carries over.
     */
    private val server = Server(0)
    /**
     * Registered in openAccountTab and expected back both as the mobile number and as the
     * migration phone number.
     */
    private val phone = "+46701234567"
    private lateinit var parking: ActivityController<ParkingActivity>

    @After
    fun close() {
        // a screen left open would stay registered on the app's buses, which outlive the test
        if (::parking.isInitialized) parking.close()
        // Stops the server even when a test never opened the screen.
        server.stop()
    }

    /** The main screen of a user registered with a personal number, on the account tab once its account has loaded. */
    private fun openAccountTab() {
        // The result of registerAccount, with a personal number, is passed to AppHost.start
        // together with the server's URL.
        AppHost.start(server.url(), AppHost.registerAccount(server, phone, "198506061234"))
        parking = Robolectric.buildActivity(ParkingActivity::class.java).setup()
        // Item 2 is the account tab.
        parking.get().findViewById<ViewPager>(R.id.parkingViewPager).currentItem = 2
        // Waits for a customer number starting with 1000 and a stopped refresh spinner, so the
        // fields hold the loaded account.
        AppHost.waitFor("the account") { text(R.id.tvCustomerNumber).startsWith("1000") && !spinning() }
    }

    /**
     * single() fails the test unless there is exactly one MyAccountFragment.
     */
    private fun fragment() = parking.get().supportFragmentManager.fragments.filterIsInstance<MyAccountFragment>().single()

    private fun view(id: Int) = fragment().requireView().findViewById<View>(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun spinning() = (view(R.id.swToRefreshMyAccount) as SwipeRefreshLayout).isRefreshing

    /**
     * Reads the message of the most recent dialog, so call it right after the click that opens
     * one.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Takes the next started activity intent from the queue, or returns null when there is none.
     */
    private fun opened(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Taps the button and returns the page that the browser tab opens. */
    private fun webPage(button: Int): String {
        view(button).performClick()
        // The spinner runs while the login link is being fetched.
        assertTrue(spinning())
        var page: Intent? = null
        // Each poll removes the intent from the queue, so the one found is kept in page.
        AppHost.waitFor("the web login") { page = opened(); page != null }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        // The URL that the started intent opens.
        return page!!.dataString!!
    }

    private fun postCard(page: String, card: String) {
        // Posts a form body straight to the web page, as a user adding a card there would.
        val c = URL(page).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The body is card= followed by the number, with its spaces sent as written and not
        // URL-encoded.
        c.outputStream.use { it.write("card=$card".toByteArray()) }
        // The page must accept the card for the account checks that follow to mean anything.
        assertEquals(200, c.responseCode)
    }

    @Test
    fun theAccountTabShowsTheAccountAndSetsTheUserFromIt() {
        openAccountTab()
        assertEquals("Anna Svensson", text(R.id.tvNameUser))
        assertEquals(phone, text(R.id.tvMobileNumber))
        // The registered account has no e-mail, so the missing-email string shows.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.customer_email_missing), text(R.id.tvEmail))
        assertEquals("Götgatan 12\n118 46 Stockholm", text(R.id.tvAddress))
        assertEquals("Paper invoice", text(R.id.tvCurrentPayment))
        assertEquals("0", text(R.id.tvInvoice))
        assertEquals("0", text(R.id.tvParkingsUnpaid))
        // Only the date format is checked, because the date depends on when the test runs.
        assertTrue(text(R.id.tvNextPayment).matches(Regex("\\d{4}-\\d\\d-\\d\\d")))

        // the migration phone number and the analytics user come from the account
        assertEquals(phone, GlobalContext.get().get<MigrationManager>().getPhoneNumber())
        // The tap logs an analytics event, and its log line carries the user and the event's
        // properties.
        view(R.id.btnInvoice).performClick()
        // last takes the newest matching line under the AnalyticsTracker tag.
        val tapped = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.last { it.startsWith("Account: Tapped Invoices") }
        // The user id is the md5 of the shown customer number, and Has Email is false for this
        // account.
        assertTrue(tapped, tapped.contains("user " + text(R.id.tvCustomerNumber).md5()) && tapped.contains("Has Email=false"))
    }

    @Test
    fun eachAccountButtonOpensItsWebPageAndTheInfoButtonsShowTheirDialogs() {
        openAccountTab()
        // The web pages sit beside the REST API, so the /rest/v2/ part of the server URL becomes
        // /web/.
        val web = server.url().replace("/rest/v2/", "/web/")
        for ((button, page) in listOf(R.id.btnInvoice to "invoices", R.id.btnReceipt to "receipts",
                R.id.btnChangeCustomerInfo to "settings", R.id.btnPayment to "payment")) {
            val url = webPage(button)
            // For example, invoices must open the web base plus invoices?token=abc123&in_app=true.
            // Regex.escape keeps the dots and slashes of the base literal.
            assertTrue(url, url.matches(Regex("${Regex.escape(web + page)}\\?token=\\w+&in_app=true")))
        }

        // The info buttons open dialogs instead of web pages, and each check reads the latest
        // dialog.
        view(R.id.ibPaymentInfo).performClick()
        assertEquals("Paper invoice\nA monthly invoice to your registered address.", dialogMessage())
        view(R.id.ibInvoiceInfo).performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_invoice_time), dialogMessage())
    }

    @Test
    fun aCardAddedOnThePaymentPageShowsOnReturnAndOnPullToRefresh() {
        openAccountTab()
        val page = webPage(R.id.btnPayment)
        // Adding a card on the payment page changes the account on the server.
        postCard(page, "4111 1111 1111 1111")
        // back from the browser tab: the account loads again and the spinner stops
        parking.pause().resume()
        // Waits until the reloaded account names a payment card and the spinner has stopped.
        AppHost.waitFor("the card") { text(R.id.tvCurrentPayment) == "Payment card" && !spinning() }

        // A second card added while the tab stays open shows only after a refresh.
        postCard(page, "5555 5555 5555 4444")
        // Calls the refresh handler directly, as a pull on the SwipeRefreshLayout would.
        fragment().onRefresh()
        assertTrue(spinning())
        AppHost.waitFor("the reload") { !spinning() }
        view(R.id.ibPaymentInfo).performClick()
        // The dialog shows only the last four digits of the new card, behind masked groups.
        assertTrue(dialogMessage().startsWith("Payment card\n**** **** **** 4444"))
    }

    @Test
    fun aFailedWebLoginStopsTheSpinner() {
        openAccountTab()
        // With the server stopped, the login request fails.
        server.stop()
        view(R.id.btnReceipt).performClick()
        assertTrue(spinning())
        AppHost.waitFor("the error") { !spinning() }
        // No browser page opens after the failure.
        assertEquals(null, opened())
    }

    @Test
    fun blankAndCachedFieldsAreHiddenOrMarked() {
        openAccountTab()
        // Views that stay visible for a fresh account but are hidden once old cached data exists.
        val gone = listOf(R.id.tvAddress, R.id.ivAddress, R.id.btnInvoice, R.id.btnReceipt, R.id.btnChangeCustomerInfo)
        // An account with only a name and an e-mail. The missing customer number shows as a dash,
        // and the missing next invoice hides the next-payment line.
        fragment().showAccount(Account(customer = Customer(fullName = "Anna Svensson", email = "anna@example.com")))
        assertEquals(View.GONE, view(R.id.tvNextPayment).visibility)
        assertEquals("Anna Svensson", text(R.id.tvNameUser))
        assertEquals("anna@example.com", text(R.id.tvEmail))
        // A present e-mail shows in black, while further down a missing one turns red.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.black_text), (view(R.id.tvEmail) as TextView).currentTextColor)
        assertEquals("-", text(R.id.tvCustomerNumber))
        assertTrue(gone.all { view(it).visibility == View.VISIBLE })

        // with data cached by an older version, the name is the e-mail's user and the address and web pages are hidden
        RuntimeEnvironment.getApplication().getSharedPreferences("sms_park_start_parking_settings", 0).edit().putString("sms_park_cached_data", "x").commit()
        fragment().showAccount(Account(nextInvoice = "2030-01-31", customer = Customer(fullName = "Anna Svensson", email = "anna@example.com")))
        // The name becomes the part of the e-mail before the @.
        assertEquals("anna", text(R.id.tvNameUser))
        assertEquals(View.VISIBLE, view(R.id.tvNextPayment).visibility)
        assertTrue(gone.all { view(it).visibility == View.GONE })
        // Without an e-mail the full name comes back and the e-mail line turns red.
        fragment().showAccount(Account(customer = Customer(fullName = "Anna Svensson")))
        assertEquals("Anna Svensson", text(R.id.tvNameUser))
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.sms_park_red), (view(R.id.tvEmail) as TextView).currentTextColor)
    }

    @Test
    fun paymentMethodLabelsOfEachLanguageMapToOneNameAndOthersToUnknownWithAReport() {
        // Labels in several languages and any letter case map to one name each, and two different
        // card labels both give Credit Card.
        assertEquals(listOf("Not Set", "Paper Invoice", "SMS Invoice", "E-Mail Invoice", "Credit Card", "Credit Card"),
                listOf("Ej valt", "paper INVOICE", "SMS-faktura", "E-post-faktura", "Betalingskort", "Payment card").map { AppUtils.mapPaymentMethod(it) })
        assertEquals("Unknown", AppUtils.mapPaymentMethod("Faktura"))
        // An unknown label is also reported as a non-fatal exception, seen here in the log under
        // the FirebaseCrashlytics tag.
        assertEquals("Unknown payment method: Faktura", ShadowLog.getLogsForTag("FirebaseCrashlytics").last().throwable.message)
    }
}
