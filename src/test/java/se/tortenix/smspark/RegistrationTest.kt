/*
 * Tests the registration flow of AppRegActivity against a local Server. It covers the intro
 * buttons that lead to it, the form's checks and their messages, the PIN and password steps for
 * new and earlier customers, and how the flow survives restart, rotation and back. Each test opens
 * the form with openForm, after which the helpers act on the current activity. type sets a field's
 * text, tap clicks and runs the main looper, and step reports the fragment in R.id.container. The
 * PIN the server sends comes from AppHost.pin, so no test hard-codes it. Results are read from
 * Robolectric's shadows: latest dialog, toast, started intent and the "AnalyticsTracker" log.
 */
package se.tortenix.smspark

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Vibrator
import android.text.InputType
import android.view.View
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.hbb20.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import se.tortenix.server.Server
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.VehicleDao
import se.tortenix.smspark.fragment.AppRegCreateFragment
import se.tortenix.smspark.fragment.IntroPageFragment
import se.tortenix.smspark.fragment.PasswordConfirmFragment
import se.tortenix.smspark.fragment.PinCheckFragment
import se.tortenix.smspark.util.preferences.SharedAppPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RegistrationTest {

    private val server = Server(0)
    /**
     * Kept as a controller so tests can pause, stop, destroy or recreate the screen.
     */
    private lateinit var screen: ActivityController<AppRegActivity>
    /**
     * A getter, so after recreate or a new controller it returns the current activity instance
     * rather than the first one.
     */
    private val activity get() = screen.get()

    @After
    fun stopServer() = server.stop()

    /**
     * The url is handed to AppHost.start; the debug-url test passes "" and sets the server's url
     * on the form instead.
     */
    private fun openForm(url: String = server.url()) {
        AppHost.start(url)
        screen = Robolectric.buildActivity(AppRegActivity::class.java).setup()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)

    private fun tap(id: Int) {
        view(id).performClick()
        // Runs the work the click posted, so the dialogs and fragment changes it causes are
        // visible to the next assertion.
        ShadowLooper.idleMainLooper()
    }

    private fun step() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun fillForm(phone: String, socsec: String, terms: Boolean = true) {
        type(R.id.appRegCreatePhoneNumberEditText, phone)
        type(R.id.appRegCreateSocialSecurityNumberEditText, socsec)
        // The checkbox is set directly; fillForm rewrites all three inputs each call, so earlier
        // values never leak into a later check.
        activity.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = terms
    }

    /** Fills the form with a Swedish number and taps Done, which leads to the PIN step. */
    private fun reachPinStep(phone: String, socsec: String) {
        fillForm(phone, socsec)
        tap(R.id.doneButton)
        AppHost.waitFor("the PIN step") { step() is PinCheckFragment }
    }

    /** Reaches the PIN step and types the PIN that the server texted. */
    private fun registerUpToPin(phone: String, socsec: String) {
        reachPinStep(phone, socsec)
        // AppHost.pin is asked with +46 in front of the national number typed into the form.
        type(R.id.pin_edit_text, AppHost.pin(server, "+46$phone"))
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next started activity or null when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun waitForMain(): Intent {
        var intent: Intent? = null
        // The intent is kept from inside the condition because reading it consumes it.
        AppHost.waitFor("MainActivity") { intent = nextStarted(); intent != null }
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        return intent!!
    }

    /** The message of the dialog on screen, which is then closed. */
    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        // Dismissing and idling makes the next getLatestDialog return the dialog of the next
        // check, and the assertTrue above guards against reading a stale one.
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        return message
    }

    private fun string(id: Int) = activity.getString(id)

    private fun analyticsEvents() = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }

    /** A device with a browser: ACTION_VIEW of the url resolves. */
    private fun installBrowserFor(url: String) {
        // Registering a resolver for ACTION_VIEW of exactly this url lets the app find a browser;
        // without it the shadow package manager resolves nothing for the link.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
    }

    @Test
    fun introLoginNowAndStartUsingOpenRegistration() {
        val app = AppHost.start(server.url())
        // Page 0 holds the login-now button and page 3 the start-using button; both must open
        // AppRegActivity and finish the intro.
        for (page in listOf(0, 3)) {
            val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            intro.findViewById<ViewPager>(R.id.pager).currentItem = page
            ShadowLooper.idleMainLooper()
            // The pager keeps several pages alive, so the fragment is picked by its "page_number"
            // argument.
            val fragment = intro.supportFragmentManager.fragments
                    .first { it is IntroPageFragment && it.arguments!!.getInt("page_number") == page }
            fragment.requireView().findViewById<View>(if (page == 0) R.id.login_now_btn else R.id.start_using_btn).performClick()
            assertEquals(AppRegActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertTrue(intro.isFinishing)
        }
        assertTrue(SharedAppPreferences.requireInstance().isIntroFlowFinished)
        assertTrue(analyticsEvents().any { it.startsWith("Onboarding: Tapped Login Directly") })
        assertTrue(analyticsEvents().any { it.startsWith("Onboarding: Tapped Start") })
    }

    @Test
    fun newCustomerRegistersWithPinAndPasswordAndReachesTheParkingScreen() {
        openForm()
        registerUpToPin("701234567", "198001011234")
        AppHost.waitFor("the password step") { step() is PasswordConfirmFragment }
        // For a new customer the repeat-password row shows; for an earlier customer it is GONE.
        assertEquals(View.VISIBLE, view(R.id.repeat_password_parent).visibility)
        type(R.id.appRegConfirmEnterPass, "secret1")
        type(R.id.appRegConfirmRepeatPass, "secret1")
        tap(R.id.doneButton)
        val parking = AppHost.follow(waitForMain())
        assertEquals(ParkingActivity::class.java, parking.javaClass)
        assertTrue(SharedAppPreferences.requireInstance().isLoginFlowFinished)
        // the server's confirmation text is shown over the main screen
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Welcome! Your customer number is"))
        // the screens' analytics events reach the analytics manager, in the order of the steps
        val names = analyticsEvents().map { it.substringBefore(" {") }
        val steps = listOf("Login: Landed On Registration Screen",
                "Login: Tapped Submit Registration Button On Registration Screen",
                "Login: Submitted Registration Successfully", "Login: Landed On Login Pin Screen",
                "Login: Entered Pin", "Login: Entered Pin Successfully", "Login: Landed On Login New Password Screen",
                "Login: Tapped Confirm On Login New Password Screen", "Login: Logged In Successfully")
        // Only the listed names are kept and repeats are collapsed, so extra events are allowed
        // but the steps' first occurrences must come in this order.
        assertEquals(steps, names.filter { it in steps }.distinct())
    }

    @Test
    fun eachFormCheckShowsItsOwnMessage() {
        openForm()
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val connected = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the connection message comes first, even for an otherwise valid
        // form; the saved network is restored for the later checks.
        network.setActiveNetworkInfo(null)
        fillForm("701234567", "198001011234")
        tap(R.id.doneButton)
        assertEquals(string(R.string.no_internet_connection), dialogMessage())
        network.setActiveNetworkInfo(connected)

        fillForm("701234567", "198001011234", terms = false)
        tap(R.id.doneButton)
        assertEquals(string(R.string.must_accept_terms), dialogMessage())

        fillForm("701234567", "")
        tap(R.id.doneButton)
        assertEquals(string(R.string.empty_pid_or_number), dialogMessage())

        // A two-digit number and an empty one show the same message, but analytics tell them apart
        // as Invalid and No Phone Number Entered.
        for (phone in listOf("12", "")) {
            fillForm(phone, "198001011234")
            tap(R.id.doneButton)
            assertEquals(string(R.string.invalid_phone_number), dialogMessage())
        }

        val failures = analyticsEvents().filter { it.startsWith("Login: Logged In Unsuccessfully") }
        for (label in listOf("Terms Not Accepted", "No SSN Entered", "Invalid Phone Number Entered", "No Phone Number Entered")) {
            assertTrue(label, failures.any { it.contains("Error=$label") })
        }
    }

    /** Taps the e-mail/personal number toggle and lets its transitions play; the field's row must then show. */
    private fun toggleIdField(label: Int) {
        tap(R.id.btnNonSwedishCitizen)
        // Three seconds of main-looper time lets the toggle's transitions finish before the label
        // and row are checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(string(label), (view(R.id.btnNonSwedishCitizen) as TextView).text.toString())
        assertEquals(View.VISIBLE, view(R.id.rlUserID).visibility)
    }

    @Test
    fun customerWithoutPersonalNumberRegistersWithAnEmail() {
        openForm()
        // The first tap switches to e-mail mode and its button then offers swedish_citizen; the
        // second returns to the personal number, whose field takes numbers only.
        toggleIdField(R.string.swedish_citizen)
        toggleIdField(R.string.nonswedish_citizen)
        assertEquals(InputType.TYPE_CLASS_NUMBER, (view(R.id.appRegCreateSocialSecurityNumberEditText) as EditText).inputType)
        toggleIdField(R.string.swedish_citizen)
        // In e-mail mode the same field takes the address, so a value without a valid form fails
        // with empty_email.
        fillForm("701234567", "not-an-address")
        tap(R.id.doneButton)
        assertEquals(string(R.string.empty_email), dialogMessage())
        assertTrue(analyticsEvents().any { it.startsWith("Login: Logged In Unsuccessfully") && it.contains("Error=Invalid E-Mail") })

        registerUpToPin("701234567", "eva@example.com")
        AppHost.waitFor("the password step") { step() is PasswordConfirmFragment }
        type(R.id.appRegConfirmEnterPass, "secret1")
        type(R.id.appRegConfirmRepeatPass, "secret1")
        tap(R.id.doneButton)
        val parking = AppHost.follow(waitForMain()) as ParkingActivity
        // Page 2 of the main pager shows the account's e-mail, which must be the one registered.
        parking.findViewById<ViewPager>(R.id.parkingViewPager).currentItem = 2
        AppHost.waitFor("the account's e-mail") { parking.findViewById<TextView>(R.id.tvEmail).text.toString() == "eva@example.com" }
    }

    @Test
    fun serverErrorShowsItsUserMessageAndDoneCanBeTappedAgain() {
        openForm()
        fillForm("701234567", "198001011234")
        // Stopping the server before the tap makes the request fail, and the app must show its
        // connection error text and re-enable Done.
        server.stop()
        tap(R.id.doneButton)
        AppHost.waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Gick inte att ansluta till servern. Vänligen kontrollera din uppkoppling.", dialogMessage())
        assertTrue(view(R.id.doneButton).isEnabled)
    }

    @Test
    fun keyboardDoneSubmitsAndTheHelpAndTermsOpen() {
        openForm()
        tap(R.id.socsec_hint_button)
        assertEquals(string(R.string.socsec_help), dialogMessage())
        installBrowserFor("https://app.example/villkor")
        tap(R.id.termsText)
        assertEquals("https://app.example/villkor", nextStarted()!!.dataString)

        fillForm("701234567", "198001011234")
        (view(R.id.appRegCreatePhoneNumberEditText) as EditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppHost.waitFor("the PIN step") { step() is PinCheckFragment }
    }

    @Test
    fun swedishDeviceShowsSwedishCountryNames() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale("sv", "SE"))
        try {
            openForm()
            assertEquals("Sverige", activity.findViewById<CountryCodePicker>(R.id.CountryPicker).selectedCountryName)
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun wrongPinShakesShowsTheTextAndVibrates() {
        openForm()
        reachPinStep("701234567", "198001011234")
        val right = AppHost.pin(server, "+46701234567")
        // Types whichever of "1111" and "2222" differs from the server's PIN, so the entry is
        // always wrong.
        type(R.id.pin_edit_text, if (right == "1111") "2222" else "1111")
        AppHost.waitFor("the wrong-PIN text") { view(R.id.wrongPinText).visibility == View.VISIBLE }
        assertTrue(shadowOf(view(R.id.pin_edit_text)).animations.single() is TranslateAnimation)
        // The wrong PIN shakes the field with one TranslateAnimation, vibrates for 50 ms and stays
        // on the PIN step.
        assertEquals(50L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(step() is PinCheckFragment)
    }

    @Test
    fun confirmedEarlierCustomerGoesStraightIntoTheAppWithItsVehicles() {
        val code = AppHost.registerAccount(server, "+46701234567", "198001011234")
        // The account and its vehicle exist on the server before the app registers, as if set up
        // on another phone.
        postJson(server.url() + "vehicles?app_code=$code", "{\"regnum\":\"ABC123\",\"name\":\"Volvo\"}")
        openForm()
        registerUpToPin("701234567", "198001011234")
        // Same phone and personal number lead straight to MainActivity without a password step.
        waitForMain()
        assertEquals(string(R.string.welcome_back_message), ShadowToast.getTextOfLatestToast())
        val vehicles = VehicleDao(SmsparkDatabaseHelper.getInstance(activity).writableDatabase)
        // The account's vehicles must reach the local database, read here through VehicleDao.
        AppHost.waitFor("the synced vehicles") { vehicles.all.any { it.regnum == "ABC123" } }
        assertTrue(SharedAppPreferences.requireInstance().appCode.isNotEmpty())
    }

    @Test
    fun earlierCustomerOnANewPhoneCanOpenForgotPasswordAndAfterThePasswordSeesItsVehicles() {
        val code = AppHost.registerAccount(server, "+46701234567", "198001011234")
        for (regnum in listOf("ABC123", "XYZ789")) {
            postJson(server.url() + "vehicles?app_code=$code", "{\"regnum\":\"$regnum\",\"name\":\"Volvo\"}")
        }
        openForm()
        // A different phone number with the same personal number leads to the password step for an
        // existing account.
        registerUpToPin("707654321", "198001011234")
        AppHost.waitFor("the password step") { step() is PasswordConfirmFragment }
        assertEquals(View.GONE, view(R.id.repeat_password_parent).visibility)
        installBrowserFor(string(R.string.reset_password_url))
        tap(R.id.forgotPasswordInstructions)
        assertEquals(string(R.string.reset_password_url), nextStarted()!!.dataString)
        type(R.id.appRegConfirmEnterPass, "wrong")
        tap(R.id.doneButton)
        AppHost.waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Wrong password.", dialogMessage())
        // After the rejected password the step stays usable, and the account's own password then
        // logs in.
        type(R.id.appRegConfirmEnterPass, "secret")
        tap(R.id.doneButton)
        val parking = AppHost.follow(waitForMain())
        parking.findViewById<View>(R.id.vehicleText).performClick()
        ShadowLooper.idleMainLooper()
        // Robolectric does not start activities by itself, so the selection screen is built from
        // the intent ParkingActivity started for result.
        val select = Robolectric.buildActivity(SelectVehicleActivity::class.java, shadowOf(parking).nextStartedActivityForResult.intent).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.vehicleListView)
        AppHost.waitFor("the account's two vehicles") { list.adapter!!.itemCount == 2 }
        // With the two synced vehicles listed, the selection must not send the user on to creating
        // a vehicle.
        assertNotEquals(CreateVehicleActivity::class.java.name, shadowOf(select).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun newPasswordMustBeGivenAndRepeated() {
        openForm()
        registerUpToPin("701234567", "198001011234")
        AppHost.waitFor("the password step") { step() is PasswordConfirmFragment }
        // Done with both fields empty shows empty_password, and two different entries show
        // wrong_repeated_password, keeping the user on this step.
        tap(R.id.doneButton)
        assertEquals(string(R.string.empty_password), dialogMessage())
        type(R.id.appRegConfirmEnterPass, "secret1")
        type(R.id.appRegConfirmRepeatPass, "secret2")
        tap(R.id.doneButton)
        assertEquals(string(R.string.wrong_repeated_password), dialogMessage())
        assertTrue(step() is PasswordConfirmFragment)
    }

    @Test
    fun restartAtThePinStepResumesThere() {
        openForm()
        reachPinStep("701234567", "198001011234")
        // The new controller gets no saved state, so resuming at the PIN step must come from state
        // kept outside the activity.
        screen.pause().stop().destroy()
        screen = Robolectric.buildActivity(AppRegActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        assertTrue(step() is PinCheckFragment)
        type(R.id.pin_edit_text, AppHost.pin(server, "+46701234567"))
        AppHost.waitFor("the password step") { step() is PasswordConfirmFragment }
    }

    @Test
    fun rotationAtThePinStepKeepsItAndOneBackReturnsToTheForm() {
        openForm()
        reachPinStep("701234567", "198001011234")
        // recreate passes the saved state; the back press then returns to the form, so the PIN
        // step sits on the back stack above it.
        screen.recreate()
        assertTrue(step() is PinCheckFragment)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(step() is AppRegCreateFragment)
    }

    @Test
    fun debugBaseUrlEnteredOnTheFormIsStoredAndUsed() {
        // The form starts without a server url, and Done reaches the PIN step only once the url
        // saved below is stored as debugUrl and used.
        openForm("")
        type(R.id.baseUrlEditText, server.url())
        tap(R.id.baseUrlSaveButton)
        assertEquals(server.url(), SharedAppPreferences.requireInstance().debugUrl)
        reachPinStep("701234567", "198001011234")
    }

    private fun postJson(url: String, json: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        // Any status other than 200 fails the test, so a rejected setup call is caught here rather
        // than in a later step.
        assertEquals(200, c.responseCode)
    }
}
