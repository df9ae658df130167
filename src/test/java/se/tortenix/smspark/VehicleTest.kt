/*
 * Tests vehicle handling against a local server. It lists, picks, adds, edits and removes vehicles
 * through SelectVehicleActivity and CreateVehicleActivity, checks plate rules, migrates a legacy
 * vehicle list and exercises the VehicleRepository over the local and remote managers. login
 * starts the app with a registered account and seeds vehicles through the repository. open builds
 * screens and records them for teardown, and openStarted and giveResult pass intents and results
 * between screens by hand. Outcomes are checked on the screens and in both the server's list and
 * the local store.
 */
package se.tortenix.smspark

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import retrofit2.HttpException
import se.tortenix.server.Server
import se.tortenix.smspark.fragment.VehicleSelectFragment
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.manager.vehiclemanager.LocalVehicleManager
import se.tortenix.smspark.manager.vehiclemanager.RemoteVehicleManager
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.PlateValidator
import se.tortenix.smspark.util.SourceType
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.view.FormTextView

@RunWith(RobolectricTestRunner::class)
class VehicleTest {
    private val server = Server(0)
    /**
     * Every screen opened is kept so stop can close it after the test. runCatching lets a screen
     * that already finished not block the others or the server stop.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private lateinit var app: Application
    /**
     * Fetched from Koin's global context on each use, so it is the instance the running app
     * registered.
     */
    private val repository get() = GlobalContext.get().get<VehicleRepository>()

    @After
    fun stop() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    private fun login(vararg vehicles: Vehicle) {
        app = AppHost.start(server.url(), AppHost.registerAccount(server, "0701234567", "198001011234"))
        // the app's own sync at start writes the server's list locally: it goes first
        AppHost.waitFor("the vehicle sync at start") { ShadowLog.getLogsForTag("SmsParkApplication").any { it.msg.startsWith("Cached") } }
        // Each seed save is awaited before the next, so the vehicles are on the server and stored
        // when the test begins.
        vehicles.forEach { repository.saveVehicle(it).await() }
    }

    /** The repository waits for a setting whose change the main looper hands on: run it meanwhile. */
    private fun <T> Observable<T>.await(): TestObserver<T> {
        // test() subscribes at once; the observer is returned so callers can read its values or
        // errors after it ends.
        val observer = test()
        AppHost.waitFor("the repository") { observer.isTerminated }
        return observer
    }

    /**
     * Reads the server's list through the remote manager alone, sorted so only the set of plates
     * counts.
     */
    private fun onServer() = RemoteVehicleManager.getInstance().loadVehicles().blockingFirst().value!!.map { it.regnum }.sorted()

    /**
     * The on-device list, read through the local manager alone and sorted the same way.
     */
    private fun stored() = LocalVehicleManager(app).loadVehicles().blockingFirst().value!!.map { it.regnum }.sorted()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        // setup takes the screen from create to resume, and the idle afterwards runs what it
        // posted.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        screens += controller
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    /** Opens the screen that the activity started for a result, with that intent. */
    private fun openStarted(from: Activity, code: Int): Activity {
        val started = shadowOf(from).nextStartedActivityForResult
        // The request code must be the one the caller expects, for example 201 when the add screen
        // is opened.
        assertEquals(code, started.requestCode)
        // The class is loaded by the name in the started intent, so the opened screen is whichever
        // activity was actually asked for.
        return open(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent)
    }

    /** Hands the finished screen's result to the one that started it, as Android would. */
    private fun giveResult(to: Activity, finished: Activity) {
        // Only a finishing screen has a final result to hand back.
        assertTrue(finished.isFinishing)
        // The finished screen's own intent stands for the one its starter sent, together with its
        // result code and data.
        shadowOf(to).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    private fun RecyclerView.row(i: Int): View {
        // The rows of a RecyclerView are bound only by layout. Measuring and laying it out at 2000
        // by 2000 pixels gives room for the rows these tests read, so the holder at i exists.
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun SelectVehicleActivity.rows(count: Int): List<String> {
        val list = findViewById<RecyclerView>(R.id.vehicleListView)
        // Waits for exactly count items before reading the plates, which also covers an emptied
        // list with count 0.
        AppHost.waitFor("$count vehicles") { list.adapter!!.itemCount == count }
        return (0 until count).map { list.row(it).findViewById<TextView>(R.id.regnumText).text.toString() }
    }

    private fun SelectVehicleActivity.row(i: Int) = findViewById<RecyclerView>(R.id.vehicleListView).row(i)

    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun confirm(message: String) {
        ShadowLooper.idleMainLooper()
        // The latest dialog must carry exactly this message before its positive button is pressed.
        assertEquals(message, dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.done() {
        val done = findViewById<Button>(R.id.doneButton)
        // Waits for done to be enabled before the click, then for the screen to finish, which
        // shows the save went through.
        AppHost.waitFor("Save enabled") { done.isEnabled }
        done.performClick()
        AppHost.waitFor("saved") { isFinishing }
    }

    /**
     * The created or edited vehicle comes back as a serializable extra in the screen's result.
     */
    private fun Activity.result() = shadowOf(this).resultIntent.getSerializableExtra(CreateVehicleActivity.EXTRA_VEHICLE) as Vehicle

    @Test
    fun theVehicleFieldOpensTheSortedListThatAPullReloadsAndATapPicksTheVehicle() {
        // Seeded out of order so the list has to sort them by plate.
        login(Vehicle("XYZ789", "Van", Color.BLUE), Vehicle("ABC123", color = Color.RED))
        val parking = open(ParkingActivity::class.java)
        parking.findViewById<FormTextView>(R.id.vehicleText).performClick()
        ShadowLooper.idleMainLooper()
        val select = openStarted(parking, SelectVehicleActivity.REQUEST_EDIT_VEHICLE) as SelectVehicleActivity
        assertEquals(listOf("ABC123", "XYZ789"), select.rows(2))
        // each row's car body carries its own vehicle's colour
        val bodyTints = (0..1).map { i ->
            val icon = select.row(i).findViewById<ImageView>(R.id.carIcon).drawable as LayerDrawable
            // Reads the tint set on the vehicle layer through the private mTint field of its
            // constant state.
            ReflectionHelpers.getField<ColorStateList>(icon.findDrawableByLayerId(R.id.vehicleIcon).constantState, "mTint").defaultColor
        }
        // Row 0 is ABC123, seeded red, and row 1 is XYZ789, seeded blue.
        assertEquals(listOf(Color.RED, Color.BLUE), bodyTints)
        // one added elsewhere shows after a pull
        RemoteVehicleManager.getInstance().saveVehicle(Vehicle("DEF456")).blockingLast()
        // A pull is simulated by calling the layout's private refresh listener directly, as a
        // swipe gesture would.
        val swipe = select.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshVehicleView)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(listOf("ABC123", "DEF456", "XYZ789"), select.rows(3))

        // Row 2 is XYZ789 after sorting; tapping it finishes the list with that vehicle as its
        // result.
        select.row(2).performClick()
        giveResult(parking, select)
        assertEquals("XYZ789", parking.findViewById<FormTextView>(R.id.vehicleText).text)
    }

    @Test
    fun anEmptyFirstLoadOpensAddAndCancellingItClosesTheList() {
        login()
        val select = open(SelectVehicleActivity::class.java)
        AppHost.waitFor("the empty text") { select.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        // With nothing to list, the select screen opens the add screen by itself, with request
        // code 201 and the create action.
        val create = openStarted(select, 201)
        assertEquals(CreateVehicleActivity.ACTION_CREATE_VEHICLE, create.intent.action)

        create.finish()
        giveResult(select, create)
        // Cancelling the add screen on an empty first load closes the list too, since it has
        // nothing to offer.
        assertTrue(select.isFinishing)
    }

    @Test
    fun addSavesOnTheServerAndLocallyAndReturnsTheNewVehicleAsTheChoice() {
        login(Vehicle("XYZ789"))
        val select = open(SelectVehicleActivity::class.java)
        select.rows(1)
        select.findViewById<View>(R.id.fab).performClick()
        val create = openStarted(select, 201)
        assertEquals(app.getString(R.string.title_create_car), create.title)

        create.type(R.id.licencePlateEditText, "abc-123")
        // The plate field upper-cases and drops the dash, so abc-123 reads ABC123.
        assertEquals("ABC123", create.findViewById<EditText>(R.id.licencePlateEditText).text.toString())
        create.type(R.id.nicknameEditText, "Work")
        // Colour row 2 and icon row 3 become the saved vehicle's colour and its suv type.
        create.findViewById<RecyclerView>(R.id.colorPickerList).row(2).performClick()
        create.findViewById<RecyclerView>(R.id.vehicleIconPickerList).row(3).performClick()
        create.done()
        // The expected colour comes from the same options list the picker shows, so the check
        // follows its order.
        val red = VehicleIcons(app).colorOptions[2].color
        assertEquals(Vehicle("ABC123", "Work", red, "suv"), create.result())
        assertEquals(listOf("ABC123", "XYZ789"), onServer())
        assertEquals(listOf("ABC123", "XYZ789"), stored())

        // The list passes the new vehicle on as its own result, so adding a vehicle also chooses
        // it.
        giveResult(select, create)
        assertEquals(Vehicle("ABC123", "Work", red, "suv"),
                shadowOf(select).resultIntent.getSerializableExtra(SelectVehicleActivity.EXTRA_VEHICLE_KEY))
    }

    @Test
    fun editRenamesTheVehicleOnTheServerAndLocally() {
        login(Vehicle("ABC123", "Work"))
        val select = open(SelectVehicleActivity::class.java)
        select.rows(1)
        select.row(0).findViewById<View>(R.id.editButton).performClick()
        val edit = openStarted(select, SelectVehicleActivity.REQUEST_EDIT_VEHICLE)
        assertEquals(app.getString(R.string.title_edit_vehicle), edit.title)
        assertEquals("ABC123", edit.findViewById<EditText>(R.id.licencePlateEditText).text.toString())

        edit.type(R.id.licencePlateEditText, "ABC124")
        edit.done()
        assertEquals(Vehicle("ABC124", "Work"), edit.result())
        // The plate change keeps the nickname and replaces the old plate on both sides rather than
        // adding a second vehicle.
        assertEquals(listOf("ABC124"), onServer())
        assertEquals(listOf("ABC124"), stored())
    }

    @Test
    fun removeOnTheEditScreenRemovesOnTheServerAndLocally() {
        login(Vehicle("ABC123"))
        // Opens the edit screen straight from an intent with the edit action and the vehicle
        // extra, without going through the list.
        val edit = open(CreateVehicleActivity::class.java, Intent(app, CreateVehicleActivity::class.java)
                .setAction(CreateVehicleActivity.ACTION_EDIT_VEHICLE).putExtra(CreateVehicleActivity.EXTRA_VEHICLE, Vehicle("ABC123")))
        edit.findViewById<View>(R.id.removeButton).performClick()
        confirm(app.getString(R.string.remove_vehicle_question, "ABC123"))
        AppHost.waitFor("removed") { edit.isFinishing }
        // A removal ends with RESULT_CANCELED, so the caller gets no vehicle back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).resultCode)
        assertEquals(listOf<String>(), onServer())
        assertEquals(listOf<String>(), stored())
    }

    @Test
    fun aLongPressRemovesTheVehicleOnTheServerAndLocally() {
        login(Vehicle("ABC123"), Vehicle("XYZ789"))
        val select = open(SelectVehicleActivity::class.java)
        select.rows(2)
        // A long press on row 0, ABC123, asks before removing.
        select.row(0).performLongClick()
        confirm(app.getString(R.string.remove_vehicle_question, "ABC123"))
        assertEquals(listOf("XYZ789"), select.rows(1))
        assertEquals(listOf("XYZ789"), onServer())
        assertEquals(listOf("XYZ789"), stored())
        // The loading spinner is hidden again once the removal is done.
        assertEquals(View.GONE, select.findViewById<View>(R.id.loadingSpinnerHolder).visibility)
    }

    @Test
    fun removingAVehicleTheServerNoLongerHasShowsTheErrorAndReloads() {
        login(Vehicle("ABC123"))
        val select = open(SelectVehicleActivity::class.java)
        select.rows(1)
        // The vehicle is deleted on the server first, so the app's own delete is refused.
        RemoteVehicleManager.getInstance().deleteVehicle(Vehicle("ABC123")).blockingAwait()
        select.row(0).performLongClick()
        confirm(app.getString(R.string.remove_vehicle_question, "ABC123"))
        AppHost.waitFor("the error") { dialogMessage() == app.getString(R.string.failed_delete_vehicle) }
        // After the refused delete, the list reloads from the server and both the list and the
        // local store end up empty.
        assertEquals(listOf<String>(), select.rows(0))
        assertEquals(listOf<String>(), stored())
    }

    @Test
    fun theMainScreensVehicleDialogListsTheVehiclesThenNewCar() {
        login(Vehicle("XYZ789"), Vehicle("ABC123"))
        val parking = open(ParkingActivity::class.java)
        // The dialog fragment is shown on the main screen directly, with the select-car request
        // code from resources.
        VehicleSelectFragment.newInstance(app.resources.getInteger(R.integer.REQUEST_SELECT_CAR), R.string.choose_new_regnumber_title)
                .show(parking.supportFragmentManager, "dialog")
        ShadowLooper.idleMainLooper()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Two vehicles plus the new-car entry make three items.
        AppHost.waitFor("the vehicles") { list.adapter.count == 3 }
        assertEquals(listOf("ABC123", "XYZ789"), (0..1).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.regnumText).text.toString() })
        assertEquals(app.getString(R.string.listitem_new_car_text), (list.adapter.getView(2, null, list) as TextView).text.toString())

        // Item 2 is the new-car entry; it opens the add screen with request code 201.
        shadowOf(list).performItemClick(2)
        ShadowLooper.idleMainLooper()
        val create = openStarted(parking, 201)
        // getBooleanExtra defaults to true here, so the check passes only if the extra is actually
        // set to false.
        assertFalse(create.intent.getBooleanExtra(CreateVehicleActivity.EXTRA_UPDATE_ACTIVE_VEHICLE_ON_CHANGE, true))
    }

    @Test
    fun theLegacyVehicleListMovesIntoTheDatabaseAtStartAndUpToTheServer() {
        val appCode = AppHost.registerAccount(server, "0701234567", "198001011234")
        // the old app's files, there before the start
        AppHost.writePreferences("sms_park_data_000", "<string name=\"sms_park_app_code\">$appCode</string>\n")
        // Plates are separated by commas, with blank entries at the end. Only the two plates may
        // reach the server, so the blanks must be skipped.
        AppHost.writePreferences("sms_park_user_vehicles", "<string name=\"csv\">XYZ789, ABC123,,</string>\n")
        app = AppHost.start(server.url())
        val main = open(MainActivity::class.java)
        // The app code found in the old preferences is enough for MainActivity to go on to the
        // main screen.
        assertEquals(ParkingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        AppHost.waitFor("the upload") { onServer() == listOf("ABC123", "XYZ789") }
        assertEquals(listOf("ABC123", "XYZ789"), open(SelectVehicleActivity::class.java).rows(2).sorted())
        // Once moved, the old vehicle preference file is left empty.
        assertEquals(0, app.getSharedPreferences("sms_park_user_vehicles", 0).all.size)
    }

    @Test
    fun plateRules() {
        // isValidText refuses a single letter, ten letters and a space, and accepts Swedish
        // letters.
        assertFalse(PlateValidator.isValidText("A"))
        assertFalse(PlateValidator.isValidText("ABCDEFGHIJ"))
        assertFalse(PlateValidator.isValidText("AB 123"))
        assertTrue(PlateValidator.isValidText("ÅÄÖ1"))
        // isValidPlate accepts ABC123 and lower-case abc12d, but refuses two letters followed by
        // four digits and a seven-character plate.
        assertTrue(PlateValidator.isValidPlate("ABC123"))
        assertTrue(PlateValidator.isValidPlate("abc12d"))
        assertFalse(PlateValidator.isValidPlate("AB1234"))
        assertFalse(PlateValidator.isValidPlate("ABC1234"))
    }

    @Test
    fun theAddScreenRefusesShortAndStoredPlatesAndConfirmsUncommonOnes() {
        login(Vehicle("ABC123"))
        val create = open(CreateVehicleActivity::class.java, Intent(app, CreateVehicleActivity::class.java).setAction(CreateVehicleActivity.ACTION_CREATE_VEHICLE))
        val done = create.findViewById<Button>(R.id.doneButton)
        // Reads the plate field's error anew on each call.
        val error = { create.findViewById<TextInputLayout>(R.id.licencePlateEdit).error?.toString() }
        create.type(R.id.licencePlateEditText, "ABC123")
        // A plate already stored shows the already-exists error and keeps done disabled.
        AppHost.waitFor("already stored") { error() == app.getString(R.string.vehicle_already_exist) }
        assertFalse(done.isEnabled)
        create.type(R.id.licencePlateEditText, "A")
        // A plate that is too short clears that error but still keeps done disabled, so shortness
        // shows no error text.
        AppHost.waitFor("too short") { error().isNullOrEmpty() }
        assertFalse(done.isEnabled)

        create.type(R.id.licencePlateEditText, "AB1")
        AppHost.waitFor("Save enabled") { done.isEnabled }
        done.performClick()
        ShadowLooper.idleMainLooper()
        // AB1 passes validation but is uncommon, so done asks for confirmation instead of
        // finishing.
        assertFalse(create.isFinishing)
        confirm(app.getString(R.string.uncommon_regnum_message))
        AppHost.waitFor("saved") { create.isFinishing }
        // The confirmed plate is saved on the server beside the seeded one.
        assertEquals(listOf("AB1", "ABC123"), onServer())
    }

    @Test
    fun theRepositoryKeepsTheLocalCopyInStepWithTheServer() {
        login(Vehicle("ABC123"))
        // This vehicle is stored only locally, so the local store and the server differ.
        LocalVehicleManager(app).saveVehicle(Vehicle("OLD111")).blockingLast()
        // the local list comes first, then the server's, which replaces it
        val loads = repository.loadVehicles().await().values()
        assertEquals(listOf(listOf("ABC123", "OLD111"), listOf("ABC123")), loads.map { r -> r.value!!.map { it.regnum }.sorted() })
        // The server's list replaced the local one rather than being merged with it, so OLD111 is
        // gone from the store.
        assertEquals(listOf("ABC123"), stored())

        // a removal that the server refuses leaves the local copy
        LocalVehicleManager(app).saveVehicle(Vehicle("OLD111")).blockingLast()
        // Deleting a vehicle the server lacks ends in a single error, an HTTP 404.
        assertEquals(404, (repository.deleteVehicle(Vehicle("OLD111")).toObservable<Unit>().await().errors().single() as HttpException).code())
        assertEquals(listOf("ABC123", "OLD111"), stored())
    }
}
