/*
 * Exercises the account move end to end against the local Server. A registered account is started,
 * and the parking tab's StartParkingFragment shows a banner from the server's move status.
 * MigrationFlowActivity walks through its onboarding, number, PIN and review steps. Helpers stand
 * in for what the test cannot do through the screens. call() makes the app's JSON requests
 * directly, and flag() confirms the phone so the server flags the account. viewers() and
 * installOtherApp() give the package manager apps that links resolve to, and chooseZone() feeds
 * the zone screen's result back. Joda's clock is shifted to get past kept statuses and texts, and
 * close() restores it.
 */
package se.tortenix.smspark

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowLooper
import se.tortenix.server.Server
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.api.model.MigrationStatusResponse
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.migration.text.MigrationBannerTexts
import se.tortenix.smspark.fragment.StartParkingFragment
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.view.FormTextView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val server = Server(0)
    private val phone = "+46701234567"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start(); call() and flag() read it, so start() must run first.
     */
    private lateinit var appCode: String
    private lateinit var parking: ActivityController<ParkingActivity>

    @After
    fun close() {
        if (::parking.isInitialized) parking.close()
        server.stop()
        // Joda's clock is restored so that an offset or a fixed time does not leak into later
        // tests.
        DateTimeUtils.setCurrentMillisSystem()
    }

    /** A registered user's app, started against the server. */
    private fun start() {
        appCode = AppHost.registerAccount(server, phone, "198506061234")
        AppHost.start(server.url(), appCode)
    }

    /** A phone whose apps view links of these schemes (a browser for http). */
    private fun viewers(vararg schemes: String) {
        val viewer = ComponentName("viewer", "Viewer")
        // The component is added once. Each call then adds another VIEW filter with DEFAULT, the
        // category an implicit startActivity needs for a match, so later calls widen the schemes
        // it takes.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            schemes.forEach(::addDataScheme)
        })
    }

    private fun openParkingTab() {
        parking = Robolectric.buildActivity(ParkingActivity::class.java).setup()
    }

    /**
     * single() fails unless exactly one StartParkingFragment is attached, and requireView fails
     * before that fragment's view exists.
     */
    private fun view(id: Int): View = parking.get().supportFragmentManager.fragments
            .filterIsInstance<StartParkingFragment>().single().requireView().findViewById(id)

    private fun banner() = view(R.id.startParkingMigrationBannerText) as FormTextView

    private fun tap(v: View) {
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun opened(): Intent? = shadowOf(app).nextStartedActivity

    /** A zone chosen on the zone screen, as it hands it back to the parking tab. */
    private fun chooseZone(code: Int) {
        tap(view(R.id.zoneText))
        // The tap queues the zone screen's start. The zone is fetched from the server directly, in
        // the form that screen would return it.
        val zone = Gson().fromJson(call("GET", "zone/$code?include_disabled_when_migrated=1"), Zone::class.java)
        // receiveResult delivers the result for the queued request intent, so the parking tab
        // handles it as if the zone screen had finished with this zone.
        shadowOf(parking.get()).receiveResult(opened(), Activity.RESULT_OK, Intent().putExtra("zone_search_activity_arg_zone", zone))
        ShadowLooper.idleMainLooper()
    }

    private fun <T : View> ActivityController<*>.find(id: Int): T = get().findViewById(id)

    private fun ActivityController<*>.text(id: Int) = find<TextView>(id).text.toString()

    /** A JSON call of the account to the server, as the app makes them. */
    private fun call(method: String, path: String, json: String = ""): String {
        // The app code joins the query with & when the path already has one, and with ? otherwise:
        // zone/4105?include_disabled_when_migrated=1 becomes ...=1&app_code=<code>.
        val c = URL(server.url() + path + (if ('?' in path) "&" else "?") + "app_code=" + appCode).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept-Language", "en")
        if (method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        // Reads the whole body; HttpURLConnection throws on an error status, which fails the test.
        return c.inputStream.use { String(it.readAllBytes()) }
    }

    /** The account's phone confirmed with the texted PIN: the server flags the account. */
    private fun flag() {
        // sendpin must come first, because verifypin posts the PIN that pin() finds in the text
        // sendpin sent.
        call("POST", "easypark/sendpin", "{\"cellphone\":\"$phone\"}")
        call("POST", "easypark/verifypin", "{\"pin_code\":${AppHost.pin(server, phone)}}")
    }

    /** The other app installed on the phone. */
    private fun installOtherApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // Once this package is installed, the zone panel's open button links to the web zone
            // page instead of the store page.
            packageName = "net.easypark.android"
            applicationInfo = ApplicationInfo().apply { packageName = "net.easypark.android" }
        })
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The migration screen opened on its own, moved on from its onboarding to the number. */
    private fun openFlowAtTheNumber(): ActivityController<MigrationFlowActivity> {
        val flow = Robolectric.buildActivity(MigrationFlowActivity::class.java).setup()
        // Waiting for the button's label makes sure the onboarding's texts have loaded before its
        // button is tapped.
        AppHost.waitFor("the onboarding") { flow.text(ResourceIds.migrationOnboardingTransferButton) == "Get started" }
        tap(flow.find(ResourceIds.migrationOnboardingTransferButton))
        return flow
    }

    /** On the number step: types the number (without its country code) and asks for the PIN. */
    private fun ActivityController<MigrationFlowActivity>.sendPinTo(number: String) {
        find<EditText>(ResourceIds.migrationConfirmNumberPhoneNumberEditText).setText(number)
        tap(find(ResourceIds.migrationConfirmNumberGetStartedButton))
    }

    /** The events that the Mixpanel library has stored for sending, as JSON texts. */
    private fun mixpanelEvents(): List<String> {
        // The file does not exist until Mixpanel stores its first event, so the list is empty
        // before then.
        val file = app.getDatabasePath("mixpanel")
        if (!file.exists()) return emptyList()
        // The database is opened read-only and closed after the query. generateSequence stops at
        // the first null, which comes when the cursor has no more rows.
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT data FROM events", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
    }

    @Test
    fun theBannerShowsTheStatusAndATapOpensTheFlowOrTheDeepLink() {
        start()
        viewers("http")
        flag()
        openParkingTab()
        // flag() made the server report the account as flagged, which gives this banner text.
        AppHost.waitFor("the flagged banner") { banner().text == "Move your account to the new app" }
        assertEquals(View.VISIBLE, view(R.id.startParkingMigrationBanner).visibility)
        tap(banner())
        assertEquals(MigrationFlowActivity::class.java.name, opened()!!.component!!.className)

        // the status is kept for 15 minutes
        val link = Regex("\"deepLink\":\"([^\"]+)\"").find(call("POST", "easypark/migrate"))!!.groupValues[1]
        // The migrate call above moved the account, but the tab still shows its kept flagged
        // status. A 16-minute offset passes the 15 minutes, and pause followed by resume makes the
        // tab fetch the status again.
        DateTimeUtils.setCurrentMillisOffset(16 * 60_000L)
        parking.pause().resume()
        AppHost.waitFor("the data-sent banner") { banner().text == "Finish the move in the new app" }
        tap(banner())
        // The data-sent banner opens the link the migrate call returned, not the flow.
        assertEquals(link, opened()!!.dataString)
    }

    @Test
    fun theFlowConfirmsThePhoneMovesTheAccountAndTheParkingTabOpensItsLinkOnce() {
        start()
        viewers("http")
        openParkingTab()
        // Zone 4105 has moved, so the tab shows its panel, with a transfer button once the check
        // allows the move.
        chooseZone(4105)
        AppHost.waitFor("the transfer button") { view(R.id.migratedZoneTransferToEPButton).visibility == View.VISIBLE }
        tap(view(R.id.migratedZoneTransferToEPButton))
        // The request intent is kept so that the flow's result can be routed back to the parking
        // tab later.
        val request = opened()!!
        // The tab is paused and stopped, as when the flow covers it.
        parking.pause().stop()
        val flow = Robolectric.buildActivity(MigrationFlowActivity::class.java, request).setup()

        // onboarding
        AppHost.waitFor("the onboarding") { flow.text(ResourceIds.migrationOnboardingHeaderText) == "We are moving to a new app" }
        assertEquals(2, flow.find<RecyclerView>(ResourceIds.migrationOnboardingParagraphs).adapter!!.itemCount)
        tap(flow.find(ResourceIds.migrationOnboardingTransferButton))

        // the number, prefilled from the account
        AppHost.waitFor("the number") { flow.get().findViewById<View>(ResourceIds.migrationConfirmNumberCountryPicker) != null }
        // The number is prefilled from the account's phone.
        assertEquals(phone, flow.find<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).fullNumberWithPlus)
        tap(flow.find(ResourceIds.migrationConfirmNumberGetStartedButton))

        // the PIN texted to it
        AppHost.waitFor("the PIN step") { flow.get().findViewById<View>(ResourceIds.migrationPinText)?.let { flow.text(ResourceIds.migrationPinText) == "We have sent a PIN code to your mobile number." } == true }
        // the app sends the number as the picker gives it, without its plus
        flow.find<EditText>(ResourceIds.migationPinEditText).setText(AppHost.pin(server, phone.drop(1)))

        // the review
        AppHost.waitFor("the review") { flow.get().findViewById<View>(ResourceIds.migrationReviewPhoneText)?.let {
            flow.text(ResourceIds.migrationReviewPhoneText) == phone && flow.text(ResourceIds.migrationReviewMigrateButton) == "Get the new app" } == true }
        assertEquals("198506061234", flow.text(ResourceIds.migrationReviewSSNText))
        assertEquals("Paper invoice", flow.text(ResourceIds.migrationReviewBillingText))
        tap(flow.find(ResourceIds.migrationReviewMigrateButton))
        // The flow finishes once the move succeeds, leaving its result for the parking tab.
        AppHost.waitFor("the move") { flow.get().isFinishing }
        // the flow's screens and the tap reach Mixpanel, whose user is now the new app's profile
        AppHost.waitFor("the tap in Mixpanel") { mixpanelEvents().any { it.contains("SMSPark Migration Review Info Viewed") && it.contains("\"Download EasyPark\":true") } }
        assertTrue(mixpanelEvents().any { it.contains("SMSPark Migration Phone Verification Viewed") })
        // After the move, Mixpanel's distinct id must be P1000 followed by two digits.
        assertTrue(MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").distinctId.matches(Regex("P1000\\d\\d")))

        // back on the parking tab, the link of the move opens once
        val result = shadowOf(flow.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val link = result.resultIntent.getStringExtra("EXTRA_MIGRATION_LINK")!!
        // restart, then receiveResult with the original request, then resume, reproduce the return
        // from the flow; on resume the tab opens the link carried in EXTRA_MIGRATION_LINK.
        parking.restart()
        shadowOf(parking.get()).receiveResult(request, result.resultCode, result.resultIntent)
        parking.resume()
        assertEquals(link, opened()!!.dataString)
        AppHost.waitFor("the data-sent banner") { banner().text == "Finish the move in the new app" }
        // the other app opens it; back here, the account shows as moved at once
        URL(link).readText()
        // Pause and resume fetch the status again without any clock offset, and the null from
        // opened() below shows the link was not opened a second time.
        parking.pause().resume()
        AppHost.waitFor("the finished banner") { banner().text == "Your account has moved" }
        assertEquals(null, opened())
    }

    @Test
    fun aMigratedZoneShowsItsPanelInsteadOfTheStartControls() {
        start()
        // market viewers resolve the store link shown while the other app is not installed.
        viewers("http", "market")
        openParkingTab()
        chooseZone(4105)
        AppHost.waitFor("the panel texts") { (view(R.id.migratedZoneNewZoneText) as TextView).text.startsWith("The zone code is ") }
        assertEquals(View.VISIBLE, view(R.id.startParkingMigratedZone).visibility)
        assertEquals(View.GONE, view(R.id.startParkingLowerContainer).visibility)
        assertEquals("The zone has moved", (view(R.id.migratedZoneText) as TextView).text.toString())
        // The new code is cut out of the panel text, so "The zone code is X in the new app." gives
        // X.
        val code = (view(R.id.migratedZoneNewZoneText) as TextView).text.removePrefix("The zone code is ").removeSuffix(" in the new app.")
        assertEquals("Open zone $code in the new app", (view(R.id.migratedZoneOpenZoneInEPButton) as TextView).text.toString())
        // the check allows the move
        AppHost.waitFor("the transfer button") { view(R.id.migratedZoneTransferToEPButton).visibility == View.VISIBLE }

        tap(view(R.id.migratedZoneOpenZoneInEPButton))
        // Without the other app installed, the button opens its store page.
        assertEquals("market://details?id=net.easypark.android", opened()!!.dataString)
        installOtherApp()
        tap(view(R.id.migratedZoneOpenZoneInEPButton))
        // Once installed, the button opens the web zone page, whose URL is the server base with
        // /rest/v2/ replaced.
        assertEquals(server.url().replace("/rest/v2/", "/web/zone?code=$code"), opened()!!.dataString)
        // An https viewer is added only now, for the read-more link.
        viewers("https")
        tap(view(R.id.migratedZoneReadMoreButton))
        assertEquals("https://parking-info.example/app-migration/", opened()!!.dataString)
    }

    @Test
    fun afterAFinishedMoveTheConfirmationShowsOnceAndOpensTheOtherApp() {
        start()
        viewers("market")
        flag()
        // the app's move, then the other app opens its link
        val link = GlobalContext.get().get<MigrationManager>().migrateData().blockingFirst().migrationDeepLink!!
        // Reading the link stands in for the other app opening it. The offset then passes the kept
        // status, so the tab fetches the finished one.
        URL(link).readText()
        DateTimeUtils.setCurrentMillisOffset(16 * 60_000L)
        openParkingTab()
        // With the status finished, a confirmation dialog shows when the tab opens.
        AppHost.waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Your account has moved", dialog.findViewById<TextView>(ResourceIds.migrationConfirmationHeaderText).text.toString())
        assertEquals("Your account has moved", banner().text)
        dialog.findViewById<View>(ResourceIds.migrationConfirmationEPButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("market://details?id=net.easypark.android", opened()!!.dataString)
        assertTrue(!dialog.isShowing)

        // a moved account's zone has no transfer; the next start shows no confirmation
        chooseZone(4105)
        // A moved account's zone keeps the transfer button hidden.
        assertEquals(View.GONE, view(R.id.migratedZoneTransferToEPButton).visibility)
        parking.close()
        openParkingTab()
        AppHost.waitFor("the banner") { banner().text == "Your account has moved" }
        // getShownDialogs still holds only the first confirmation, so reopening the tab showed
        // none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theOnboardingReadsMoreOrClosesAndTheNumberStepShowsItsErrors() {
        start()
        viewers("http")
        val flow = Robolectric.buildActivity(MigrationFlowActivity::class.java).setup()
        AppHost.waitFor("the onboarding") { flow.find<View>(ResourceIds.migrationOnboardingReadMoreButton).visibility == View.VISIBLE }
        tap(flow.find(ResourceIds.migrationOnboardingReadMoreButton))
        // Read more opens the web move page, whose URL is built from the server base like the zone
        // link.
        assertEquals(server.url().replace("/rest/v2/", "/web/move"), opened()!!.dataString)
        tap(flow.find(ResourceIds.migrationOnboardingLaterButton))
        assertTrue(flow.get().isFinishing)

        val number = openFlowAtTheNumber()
        number.sendPinTo("123")
        // "123" is refused before any text is sent, with the invalid-number message.
        assertEquals(app.getString(R.string.invalid_phone_number), dialogMessage())
        // Dismissed so that the next wait sees the new dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss()
        // a number of Niue, too short for the text service: 201
        number.find<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).setFullNumber("+6834002")
        tap(number.find(ResourceIds.migrationConfirmNumberGetStartedButton))
        AppHost.waitFor("the send failure") { ShadowDialog.getLatestDialog().isShowing }
        // The message names the number without its plus.
        assertEquals("Could not send a text message to 6834002.", dialogMessage())
    }

    @Test
    fun aWrongPinShakesAndShowsTheTextAndTheThirdAndAnExpiredOneTheirMessages() {
        start()
        val flow = openFlowAtTheNumber()
        flow.sendPinTo("701234567")
        AppHost.waitFor("the PIN step") { flow.get().findViewById<View>(ResourceIds.migationPinEditText) != null }
        // The wrong PIN is chosen to differ from the real one. The server files the real one under
        // the number without its plus, as the app sends it.
        val wrong = if (AppHost.pin(server, "46701234567") == "1111") "2222" else "1111"
        val pin = flow.find<EditText>(ResourceIds.migationPinEditText)
        // Each of the first two wrong PINs shows the inline text, clears the field and vibrates
        // for 50 ms.
        for (attempt in 1..2) {
            pin.setText(wrong)
            AppHost.waitFor("the wrong-PIN text") { flow.find<View>(ResourceIds.migationPinWrongPinText).visibility == View.VISIBLE }
            assertEquals("Wrong PIN code", flow.text(ResourceIds.migationPinWrongPinText))
            assertEquals("", pin.text.toString())
            // with the shake, a short buzz
            assertEquals(50L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        }
        // The third wrong PIN brings a dialog instead of the inline text.
        pin.setText(wrong)
        AppHost.waitFor("803") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Too many wrong attempts. Request a new PIN code.", dialogMessage())
        ShadowDialog.getLatestDialog().dismiss()
        // After that even the right PIN is refused, reported as expired.
        pin.setText(AppHost.pin(server, "46701234567"))
        AppHost.waitFor("801") { ShadowDialog.getLatestDialog().isShowing }
        assertEquals("The PIN code has expired. Request a new one.", dialogMessage())
    }

    @Test
    fun theReviewHidesBlankRowsAndItsButtonTransfersWhenTheOtherAppIsInstalled() {
        start()
        installOtherApp()
        val flow = openFlowAtTheNumber()
        flow.sendPinTo("701234567")
        AppHost.waitFor("the PIN step") { flow.get().findViewById<View>(ResourceIds.migationPinEditText) != null }
        flow.find<EditText>(ResourceIds.migationPinEditText).setText(AppHost.pin(server, "46701234567"))
        // With the other app installed the button reads "Move my account", where it otherwise
        // reads "Get the new app".
        AppHost.waitFor("the review") { flow.get().findViewById<View>(ResourceIds.migrationReviewMigrateButton)?.let { flow.text(ResourceIds.migrationReviewMigrateButton) == "Move my account" } == true }
        AppHost.waitFor("the rows") { flow.text(ResourceIds.migrationReviewNameText) == "Anna Svensson" }
        assertEquals("Götgatan 12\n118 46 Stockholm", flow.text(ResourceIds.migrationReviewAddressText))
        // Rows the server leaves blank, here the mail and the note, are hidden.
        assertEquals(View.GONE, flow.find<View>(ResourceIds.migrationReviewMailContainer).visibility)
        assertEquals(View.GONE, flow.find<View>(ResourceIds.migrationReviewNoteText).visibility)
    }

    @Test
    fun theStatusMapsFromItsTextAndEachGivesItsBanner() {
        // Mapping is by exact text, so lowercase "flagged" and null both give Unknown. DataSent
        // keeps all three other values, and Finished keeps the last two.
        val statuses = listOf("NOT_ALLOWED", "NOT_STARTED", "FLAGGED", "DATA_SENT", "FINISHED", "flagged", null)
            .map { MigrationStatusResponse(it, "http://link", "m", "p").getStatus() }
        assertEquals(listOf(MigrationStatus.NotAllowed, MigrationStatus.NotStarted, MigrationStatus.Flagged,
            MigrationStatus.DataSent("http://link", "m", "p"), MigrationStatus.Finished("m", "p"), MigrationStatus.Unknown, MigrationStatus.Unknown), statuses)

        val texts = MigrationBannerTexts("flagged", "sent", "finished")
        // Each status goes through the mapper with the same texts. Statuses without a banner get
        // an empty title and GONE.
        val banners = statuses.map { StartParkingFragment.BannerStateMapper.apply(texts to it) }
        assertEquals(listOf("", "", "flagged", "sent", "finished", "", ""), banners.map { it.title })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), banners.map { it.getVisibility() })
        // only a flagged banner calls for the tap, only a finished one is read-only
        assertEquals(listOf(false, false, true, false, false, false, false), banners.map { it.isHighlighted() })
        assertEquals(listOf(false, false, false, false, true, false, false), banners.map { it.isReadOnly() })
    }

    @Test
    fun theTextsAreFetchedOncePerDayUnlessFreshOnesAreAskedFor() {
        start()
        val manager = GlobalContext.get().get<MigrationManager>()
        // true allows the kept texts, and assertSame proves that the second call reuses the same
        // object.
        val first = manager.getMigrationText(true).blockingFirst()
        assertSame(first, manager.getMigrationText(true).blockingFirst())
        // false forces a fetch, and its result becomes the kept one.
        val fresh = manager.getMigrationText(false).blockingFirst()
        assertNotSame(first, fresh)
        assertSame(fresh, manager.getMigrationText(true).blockingFirst())
        // With the clock fixed at the start of the next day the kept texts are a day old, so they
        // are fetched again.
        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().millis)
        assertNotSame(fresh, manager.getMigrationText(true).blockingFirst())
    }

    @Test
    fun mixpanelIdentifiesEachUserOnce() {
        start()
        val analytics = GlobalContext.get().get<EasyParkAnalyticsManager>()
        val mixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN")
        analytics.identify("P1", "M1")
        // A second identify while a user is set leaves the first id in place.
        analytics.identify("P2", "M2")
        assertEquals("P1", mixpanel.distinctId)

        // a new user after a log out
        (app as SmsParkApplication).logout()
        // After logout the same call takes effect, so identify applies once per user.
        analytics.identify("P2", "M2")
        assertEquals("P2", mixpanel.distinctId)
    }
}
