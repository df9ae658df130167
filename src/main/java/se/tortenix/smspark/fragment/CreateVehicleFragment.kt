/*
 * Builds a new vehicle or edits a stored one, with the behaviour chosen in onCreate by picking a
 * DataHandler from the ARG_ACTION argument. A single working copy, vehicle, is replaced through
 * copy() by the colour and icon pickers and by the text fields when done is tapped, and it is kept
 * across recreation through instance state. The plate field is checked live by combining the
 * repository's stored vehicles with text changes; the resulting status enables the done button and
 * sets the field's error. Saves and deletes go through VehicleRepository, drive a loading overlay,
 * and report back to the host through VehicleListener. onCreate must run before onViewCreated, and
 * both picker adapters must exist before showVehicle, because updateColor writes to both.
 */
package se.tortenix.smspark.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.R
import se.tortenix.smspark.adapters.ColorListAdapter
import se.tortenix.smspark.adapters.VehicleIconAdapter
import se.tortenix.smspark.manager.SourceResponse
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.network.error.NetworkErrorHandler
import se.tortenix.smspark.util.InputFilters
import se.tortenix.smspark.util.LoadingStatus
import se.tortenix.smspark.util.PlateValidator
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.ViewUtils
import se.tortenix.smspark.util.observeMainThread
import se.tortenix.smspark.util.preventDoubleClick
import se.tortenix.smspark.util.toLoadingObservable
import se.tortenix.smspark.util.views.ErrorType
import se.tortenix.smspark.util.views.showError

/**
 * Creates a new vehicle or edits an existing one, depending on the action passed in the arguments.
 */
class CreateVehicleFragment : BaseFragment() {
    /**
     * Koin's inject() resolves the repository lazily, on first access rather than at construction.
     */
    private val repository: VehicleRepository by inject()
    /**
     * The create path writes the newly saved vehicle into this session and saves it when
     * shouldUpdateActiveVehicle is true.
     */
    val session: ParkingSessionState by inject()
    /**
     * Set in onAttach and cleared in onDetach; every call uses ?. so a result that arrives after
     * detach is dropped instead of crashing.
     */
    private var listener: VehicleListener? = null

    /**
     * Reads dataHandler, so it is only valid once onCreate has assigned it; an earlier call throws
     * UninitializedPropertyAccessException.
     */
    override fun getScreenTitle(): String = dataHandler.title

    /**
     * Uses view!!, so it may only be called while the fragment's view exists, between
     * onViewCreated and the view's destruction; the view type is inferred from the call site.
     */
    private fun <T : View> findViewById(id: Int): T {
        return view!!.findViewById(id)
    }

    private lateinit var colorAdapter: ColorListAdapter
    private lateinit var vehicleIconAdapter: VehicleIconAdapter
    /**
     * Created in onCreate from the context; supplies colour options, the default colour,
     * resolveColor and truncateTrimmed.
     */
    private lateinit var myGarageUtil: VehicleIcons

    /**
     * The working copy that every edit replaces via copy(); onSaveInstanceState persists it so
     * picker choices survive recreation.
     */
    private lateinit var vehicle: Vehicle

    lateinit var dataHandler: DataHandler

    /**
     * Fails fast if the host does not implement VehicleListener, rather than silently losing
     * create, update and delete results.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is VehicleListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement VehicleListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * myGarageUtil is set first because later steps may use it. A missing argument bundle gives a
     * null action, which falls into the throwing else branch just like an unknown value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myGarageUtil = VehicleIcons(requireContext())
        val action = arguments?.getInt(ARG_ACTION)
        dataHandler = when (action) {
            ACTION_CREATE -> CreateHandler()
            ACTION_EDIT -> EditHandler()
            else -> throw Exception("ARG_ACTION must be $ACTION_CREATE or $ACTION_EDIT")
        }
        // Saved state takes priority over the argument, so a rotated screen keeps unsaved picker
        // choices rather than reverting to the vehicle passed in.
        vehicle = restoreVehicle(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_create_vehicle, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putSerializable only accepts a Serializable value, so Vehicle must stay Serializable for
        // both this line and restoreVehicle to work.
        outState.putSerializable(STATE_VEHICLE, vehicle)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // Filters are installed before showVehicle calls setText, so the restored plate and
        // nickname also pass through them.
        setLicencePlateFilters()
        setNicknameFilters()

        // bindToLifecycle disposes the subscription at the matching teardown event; errors go to
        // Crashlytics and end the stream.
        findViewById<Button>(R.id.doneButton).clicks()
            .preventDoubleClick()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { FirebaseCrashlytics.getInstance().recordException(it) },
                onNext = { dataHandler.onDoneClicked() })

        // Both adapters must exist before showVehicle, because updateColor writes to colorAdapter
        // and vehicleIconAdapter. setup runs last so that the plate subscription starts after
        // setText has filled the field.
        setupColorAdapter()
        setupVehicleAdapter()
        showVehicle(vehicle)
        dataHandler.setup()
    }

    private fun setupColorAdapter() {
        // The initial selection flag is taken from vehicle.color; updateColor later rebuilds this
        // list anyway.
        colorAdapter = ColorListAdapter(myGarageUtil.colorOptions.map { item ->
            val isSelected = (vehicle.color == item.color)
            ColorListAdapter.ColorListItem(item, isSelected)
        })

        val colorPickerList = findViewById<RecyclerView>(R.id.colorPickerList)
        colorPickerList.adapter = colorAdapter

        // Taps call updateColor with animate left at false, so a user's choice never scrolls the
        // list.
        colorAdapter.observeColorClicks()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { Log.e("CreateVehicleActivity", "Failed to update vehicle color", it) },
                onNext = { item -> updateColor(item.color) })
        colorAdapter.notifyDataSetChanged()
    }

    private fun setupVehicleAdapter() {
        // Icons start tinted with the default colour; showVehicle's updateColor then sets
        // selectedColor to the vehicle's own colour.
        vehicleIconAdapter = VehicleIconAdapter(vehicleIcons, myGarageUtil.defaultColorOption.color)
        val vehiclePickerList = findViewById<RecyclerView>(R.id.vehicleIconPickerList)
        vehiclePickerList.adapter = vehicleIconAdapter
        vehicleIconAdapter.getClickSubject()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { Log.d("CreateVehicleActivity", "Failed to select vehicle", it) },
                onNext = { item -> updateVehicleIcons(item.id) })
        vehicleIconAdapter.notifyDataSetChanged()
    }

    private fun setNicknameFilters() {
        findViewById<EditText>(R.id.nicknameEditText).filters = InputFilters.nameFilters
    }

    private fun setLicencePlateFilters() {
        findViewById<TextInputEditText>(R.id.licencePlateEditText).filters = InputFilters.regnumFilters
    }

    /**
     * Validates the typed licence number against the plate rules and the vehicles already stored.
     */
    private fun createLicenceNumberStatusObservable(): Observable<LicenseNumberStatus> {
        // combineLatest re-evaluates whenever either the stored list or the plate text changes,
        // and emits nothing until both have emitted once. The checks run in order: a length of 0
        // or 1 gives SHORT_NUMBER (for example "A"); text rejected by isValidText gives
        // INVALID_NUMBER; text equal to the working copy's plate skips the duplicate check,
        // because in edit mode that plate is itself in the stored list; any other stored match
        // gives VEHICLE_EXISTS. The remaining cases give OK for a valid plate or the argument's
        // plate, and UNCOMMON_NUMBER otherwise.
        return Observable.combineLatest(
                repository.loadVehicles(),
                licenceNumberChanges,
                BiFunction<SourceResponse<List<Vehicle>>, String, LicenseNumberStatus> { vehiclesResponse, licenseNumber ->
            val vehicleList = vehiclesResponse.value ?: emptyList()
            when {
                licenseNumber.length <= 1 -> LicenseNumberStatus.SHORT_NUMBER
                !PlateValidator.isValidText(licenseNumber) -> LicenseNumberStatus.INVALID_NUMBER
                else -> {
                    val originalRegnum = vehicle.regnum
                    if (licenseNumber == originalRegnum) {
                        if (PlateValidator.isValidPlate(licenseNumber) || isActiveVehicle(licenseNumber)) {
                            LicenseNumberStatus.OK
                        } else {
                            LicenseNumberStatus.UNCOMMON_NUMBER
                        }
                    } else {
                        vehicleList.forEach { item ->
                            if (item.regnum == licenseNumber) {
                                // The labelled return leaves the whole lambda at the first match,
                                // skipping the plate checks below.
                                return@BiFunction LicenseNumberStatus.VEHICLE_EXISTS
                            }
                        }
                        if (PlateValidator.isValidPlate(licenseNumber) || isActiveVehicle(licenseNumber)) {
                            LicenseNumberStatus.OK
                        } else {
                            LicenseNumberStatus.UNCOMMON_NUMBER
                        }
                    }
                }
            }
        })
    }

    /**
     * Compares against the argument vehicle, so in create mode, where the factory passes no
     * ARG_VEHICLE, this is always false.
     */
    private fun isActiveVehicle(licenseNumber: String): Boolean {
        return vehicleArgument?.regnum == licenseNumber
    }

    /**
     * Defaults to true when the key is absent. newInstanceForVehicle never sets it, but only
     * CreateHandler reads it.
     */
    private val shouldUpdateActiveVehicle: Boolean
        get() = arguments?.getBoolean(ARG_UPDATE_ACTIVE_VEHICLE_ON_CHANGE, true) ?: true

    /** The vehicle passed in for editing, if any. */
    private val vehicleArgument: Vehicle?
        get() = arguments?.getSerializable(ARG_VEHICLE) as? Vehicle

    /**
     * Falls back to a fresh Vehicle() when there is neither saved state nor an argument, which is
     * the usual create case.
     */
    private fun restoreVehicle(savedInstanceState: Bundle?): Vehicle {
        val vehicle = savedInstanceState?.getSerializable(STATE_VEHICLE) ?: vehicleArgument
        return vehicle as? Vehicle ?: Vehicle()
    }

    /**
     * Built anew from VehicleIcons.vehicleTypes on each access, so updateVehicleIcons can map it
     * without touching the adapter's current list.
     */
    private val vehicleIcons: List<VehicleIconAdapter.VehicleIconListItem>
        get() = VehicleIcons.vehicleTypes.map { icon -> VehicleIconAdapter.VehicleIconListItem(icon) }

    /**
     * A strategy for the two modes: the screen title, the action on the done button, and extra
     * subscriptions made once the view is ready.
     */
    interface DataHandler {
        val title: String
        fun onDoneClicked()
        fun setup()
    }

    /**
     * Create mode: validates the plate, may ask for confirmation, saves, and optionally makes the
     * result the session's active vehicle.
     */
    inner class CreateHandler : DataHandler {
        override val title: String
            get() = getString(R.string.title_create_car)

        override fun onDoneClicked() {
            // The text fields are copied into the working vehicle only here; the nickname is first
            // passed through truncateTrimmed.
            vehicle = vehicle.copy(regnum = findViewById<TextInputEditText>(R.id.licencePlateEditText).text.toString(),
                    nickname = myGarageUtil.truncateTrimmed(findViewById<EditText>(R.id.nicknameEditText).text.toString()))
            // Text that fails isValidText does nothing; the live status normally keeps the button
            // disabled in that case anyway.
            if (PlateValidator.isValidText(vehicle.regnum)) {
                if (PlateValidator.isValidPlate(vehicle.regnum)) {
                    saveVehicle(vehicle)
                } else {
                    showUncommonNumberDialog(vehicle)
                }
            }
        }

        private fun showUncommonNumberDialog(vehicle: Vehicle) {
            // context!! holds because the dialog is only opened from a button click while
            // attached. Saving on "yes" lets a plate with an unusual format through.
            AlertDialog.Builder(context!!)
                    .setTitle(vehicle.regnum)
                    .setMessage(R.string.uncommon_regnum_message)
                    .setCancelable(true)
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        dialog.dismiss()
                        saveVehicle(vehicle)
                    }
                    .show()
        }

        /**
         * Done is enabled only for OK and UNCOMMON_NUMBER; the uncommon case is then confirmed
         * through the dialog in onDoneClicked.
         */
        override fun setup() {
            createLicenceNumberStatusObservable()
                    .bindToLifecycle(this@CreateVehicleFragment)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { Log.e("CreateVehicleFragment", "isLicenceNumberValidObservable failed", it) },
                        onNext = { configStatus ->
                            view!!.findViewById<Button>(R.id.doneButton).isEnabled = configStatus === LicenseNumberStatus.OK || configStatus === LicenseNumberStatus.UNCOMMON_NUMBER
                            showLicenseNumberStatus(configStatus)
                        })
        }

        /**
         * Returns early when detached. cache() makes the two subscriptions below share one
         * upstream subscription, so the repository save runs once, with one stream feeding the
         * overlay and the other handling the result.
         */
        private fun saveVehicle(vehicle: Vehicle) {
            val context = context ?: return
            val errorHandler = NetworkErrorHandler(context, defaultErrorMessageId = R.string.failed_save_vehicle)

            val createVehicleObservable = repository.saveVehicle(vehicle = vehicle).cache()
            // The first component of each loading item is taken as the LoadingStatus; both error
            // and completion hide the overlay.
            createVehicleObservable.toLoadingObservable()
                    .map { (loadingStatus) -> loadingStatus }
                    .observeMainThread()
                    .subscribeBy(
                            onNext = { loadingStatus -> showLoadingStatus(loadingStatus) },
                            onError = { showLoadingStatus(LoadingStatus.FINISHED) },
                            onComplete = { showLoadingStatus(LoadingStatus.FINISHED) })

            // doOnNext comes before observeMainThread, so the session is updated before the
            // listener hears of the new vehicle.
            createVehicleObservable
                    .doOnNext { response ->
                        val createdVehicle = response.value
                        if (shouldUpdateActiveVehicle && createdVehicle != null) {
                            session.vehicle = createdVehicle
                            session.save()
                        }
                    }
                    .observeMainThread()
                    .subscribeBy(
                            onNext = { response ->
                                val data = response.value
                                val error = response.error
                                if (data != null) {
                                    // A response may carry a value, an error or both; each is
                                    // handled independently of the other.
                                    listener?.onVehicleCreated(data)
                                }
                                if (error != null) {
                                    // Errors carried inside a response and errors that end the
                                    // stream both go to the same handler, which uses the
                                    // save-failure message by default.
                                    errorHandler.accept(error)
                                }
                            },
                            onError = { errorHandler.accept(it) })
        }
    }

    /**
     * Edit mode: updates the argument vehicle under its old plate, and adds a remove button.
     */
    inner class EditHandler : DataHandler {
        override val title: String
            get() = getString(R.string.title_edit_vehicle)

        override fun onDoneClicked() {
            vehicle = vehicle.copy(regnum = findViewById<TextInputEditText>(R.id.licencePlateEditText).text.toString(),
                    nickname = myGarageUtil.truncateTrimmed(findViewById<EditText>(R.id.nicknameEditText).text.toString()))
            if (PlateValidator.isValidText(vehicle.regnum)) {
                // The unchanged original plate is accepted even if isValidPlate rejects it, so
                // editing a vehicle with an uncommon plate does not prompt again.
                if (PlateValidator.isValidPlate(vehicle.regnum)
                        || vehicleArgument?.regnum == vehicle.regnum) {
                    saveVehicle(vehicle)
                } else {
                    showUncommonNumberDialog(vehicle)
                }
            }
        }

        override fun setup() {
            createLicenceNumberStatusObservable()
                    .bindToLifecycle(this@CreateVehicleFragment)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { Log.e("CreateVehicleFragment", "isLicenceNumberValidObservable failed", it) },
                            onNext = { configStatus ->
                                view!!.findViewById<Button>(R.id.doneButton).isEnabled = configStatus === LicenseNumberStatus.OK || configStatus === LicenseNumberStatus.UNCOMMON_NUMBER
                                showLicenseNumberStatus(configStatus)
                            })

            // The remove button is wired and shown only when an argument vehicle exists. It
            // captures the original, so deletion targets the stored record, not the edited copy.
            val vehicleToRemove = vehicleArgument
            if (vehicleToRemove != null) {
                findViewById<Button>(R.id.removeButton).clicks()
                        .preventDoubleClick()
                        .observeOn(AndroidSchedulers.mainThread())
                        .bindToLifecycle(this@CreateVehicleFragment)
                        .subscribeBy(
                                onError = { FirebaseCrashlytics.getInstance().recordException(it) },
                                onNext = { showRemoveDialog(vehicleToRemove) })
                findViewById<Button>(R.id.removeButton).visibility = View.VISIBLE
            }
        }

        private fun showRemoveDialog(vehicle: Vehicle) {
            // OK starts the delete; the null cancel listener just dismisses the dialog.
            AlertDialog.Builder(context!!)
                    .setTitle(R.string.title_remove_vehicle)
                    .setMessage(getString(R.string.remove_vehicle_question, vehicle.regnum))
                    .setPositiveButton(R.string.ok) { _, _ -> deleteVehicle(vehicle) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }

        private fun deleteVehicle(vehicle: Vehicle) {
            val context = context ?: return
            // cache() again lets the result subscription and the overlay subscription share one
            // delete call.
            val deleteVehicleCompletable = repository.deleteVehicle(vehicle = vehicle).cache()
            deleteVehicleCompletable
                    .bindToLifecycle(this@CreateVehicleFragment)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {
                        // The host is told only when the delete completes; errors go to
                        // NetworkErrorHandler, which is passed as the error consumer.
                        listener?.onVehicleDeleted(vehicle)
                    }, NetworkErrorHandler(context, defaultErrorMessageId = R.string.failed_save_vehicle))

            deleteVehicleCompletable
                    .toLoadingObservable()
                    .bindToLifecycle(this@CreateVehicleFragment)
                    .observeMainThread()
                    .subscribeBy(
                            onNext = { loadingStatus -> showLoadingStatus(loadingStatus) },
                            onError = { showLoadingStatus(LoadingStatus.FINISHED) },
                            onComplete = { showLoadingStatus(LoadingStatus.FINISHED) })
        }

        private fun showUncommonNumberDialog(vehicle: Vehicle) {
            AlertDialog.Builder(context!!)
                    .setTitle(vehicle.regnum)
                    .setMessage(R.string.uncommon_regnum_message)
                    .setCancelable(true)
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        dialog.dismiss()
                        saveVehicle(vehicle)
                    }
                    .show()
        }

        /**
         * Does nothing without an argument vehicle or a context. The old plate is sent with the
         * new vehicle so that the repository can find the stored record even after the plate has
         * been edited.
         */
        fun saveVehicle(vehicle: Vehicle) {
            vehicleArgument?.let { originalVehicle ->
                val context = context ?: return@let
                val errorHandler = NetworkErrorHandler(context, defaultErrorMessageId = R.string.failed_save_vehicle)

                val updateVehicleObservable = repository.registerVehicle(
                        oldRegNum = originalVehicle.regnum,
                        newVehicle = vehicle).cache()
                updateVehicleObservable
                        .toLoadingObservable()
                        .map { (loadingStatus) -> loadingStatus }
                        .observeMainThread()
                        .subscribeBy(
                                onNext = { loadingStatus -> showLoadingStatus(loadingStatus) },
                                onError = { showLoadingStatus(LoadingStatus.FINISHED) },
                                onComplete = { showLoadingStatus(LoadingStatus.FINISHED) })
                // Mirrors the create flow: the value goes to onVehicleUpdated, and both response
                // errors and stream errors go to errorHandler.
                updateVehicleObservable
                        .observeMainThread()
                        .subscribe(Consumer<SourceResponse<Vehicle>> { response ->
                            val updatedVehicle = response.value
                            val error = response.error
                            if (updatedVehicle != null) {
                                listener?.onVehicleUpdated(updatedVehicle)
                            }
                            if (error != null) {
                                errorHandler.accept(error)
                            }
                        }, errorHandler)
            }
        }
    }

    /**
     * Each access creates a new observable; RxBinding's afterTextChangeEvents emits the current
     * text on subscribe, so the first status reflects the field's existing content.
     */
    private val licenceNumberChanges: Observable<String>
        get() = findViewById<TextInputEditText>(R.id.licencePlateEditText).afterTextChangeEvents()
                .map { it.editable.toString() }

    /**
     * Only INVALID_NUMBER and VEHICLE_EXISTS show a message. SHORT_NUMBER clears the error like OK
     * does, so a plate still being typed is not flagged.
     */
    private fun showLicenseNumberStatus(status: LicenseNumberStatus) {
        when (status) {
            CreateVehicleFragment.LicenseNumberStatus.OK -> findViewById<TextInputLayout>(R.id.licencePlateEdit).showError("", ErrorType.OK)
            CreateVehicleFragment.LicenseNumberStatus.UNCOMMON_NUMBER -> findViewById<TextInputLayout>(R.id.licencePlateEdit).showError("", ErrorType.OK)
            CreateVehicleFragment.LicenseNumberStatus.SHORT_NUMBER -> findViewById<TextInputLayout>(R.id.licencePlateEdit).showError("", ErrorType.OK)
            CreateVehicleFragment.LicenseNumberStatus.INVALID_NUMBER -> findViewById<TextInputLayout>(R.id.licencePlateEdit).showError(getString(R.string.invalid_license_number), ErrorType.ERROR)
            CreateVehicleFragment.LicenseNumberStatus.VEHICLE_EXISTS -> findViewById<TextInputLayout>(R.id.licencePlateEdit).showError(getString(R.string.vehicle_already_exist), ErrorType.ERROR)
        }
    }

    /**
     * animate defaults to true here, so the first display scrolls both pickers to the vehicle's
     * current selection.
     */
    private fun showVehicle(vehicle: Vehicle, animate: Boolean = true) {
        findViewById<TextInputEditText>(R.id.licencePlateEditText).setText(vehicle.regnum)
        findViewById<EditText>(R.id.nicknameEditText).setText(vehicle.nickname)
        updateColor(vehicle.color, animate)
        updateVehicleIcons(vehicle.vehicleType, animate)
    }

    /**
     * Rebuilds the whole colour list with selection by equality and sets the icon tint through
     * resolveColor. If the colour matches no option, nothing is selected and no scroll happens.
     */
    private fun updateColor(color: Int, animate: Boolean = false) {
        vehicle = vehicle.copy(color = color)
        val colorListItems = myGarageUtil.colorOptions
                .map { colorOption ->
                    ColorListAdapter.ColorListItem(colorOption, isSelected = colorOption.color == color)
                }
        // The last selected item wins; with distinct option colours there is at most one.
        var scrollTo: ColorListAdapter.ColorListItem? = null
        colorListItems.forEach { item ->
            if (item.isSelected) {
                scrollTo = item
            }
        }

        colorAdapter.setColorList(colorListItems)
        vehicleIconAdapter.selectedColor = myGarageUtil.resolveColor(color)
        colorAdapter.notifyDataSetChanged()
        vehicleIconAdapter.notifyDataSetChanged()

        if (animate && scrollTo != null) {
            val position = colorListItems.indexOf(scrollTo!!)
            val colorPickerList = findViewById<RecyclerView>(R.id.colorPickerList)
            // Math.max keeps the position at 0 or above if indexOf returns -1.
            colorPickerList.scrollToPosition(Math.max(0, position))
        }
    }

    /**
     * Marks as selected the items whose title equals vehicleType; all other items are kept exactly
     * as vehicleIcons builds them.
     */
    private fun updateVehicleIcons(vehicleType: String, animate: Boolean = false) {
        vehicle = vehicle.copy(vehicleType = vehicleType)
        val icons = vehicleIcons
                .map { item ->
                    if (item.title == vehicleType) item.copy(isSelected = true) else item
                }
        var scrollTo: VehicleIconAdapter.VehicleIconListItem? = null
        icons.forEach { item ->
            if (item.isSelected) {
                scrollTo = item
            }
        }
        vehicleIconAdapter.items = icons
        vehicleIconAdapter.notifyDataSetChanged()

        // The list scrolls only when animate is set, which in this class happens only through
        // showVehicle.
        if (animate && scrollTo != null) {
            val position = icons.indexOf(scrollTo!!)
            findViewById<RecyclerView>(R.id.vehicleIconPickerList).scrollToPosition(position)
        }
    }

    /**
     * STARTED shows the holder with the spinner hidden, LOADING shows both, and FINISHED hides
     * both; every save and delete path ends in FINISHED, including on error.
     */
    private fun showLoadingStatus(loadingStatus: LoadingStatus) {
        when (loadingStatus) {
            LoadingStatus.STARTED -> {
                ViewUtils.showViews(findViewById<FrameLayout>(R.id.loadingSpinnerHolder))
                ViewUtils.hideViews(findViewById<ProgressBar>(R.id.loadingSpinner))
            }
            LoadingStatus.LOADING -> ViewUtils.showViews(
                    findViewById<FrameLayout>(R.id.loadingSpinnerHolder),
                    findViewById<ProgressBar>(R.id.loadingSpinner))
            LoadingStatus.FINISHED -> ViewUtils.hideViews(
                    findViewById<FrameLayout>(R.id.loadingSpinnerHolder),
                    findViewById<ProgressBar>(R.id.loadingSpinner))
        }
    }

    /**
     * Results of the live plate check; only OK and UNCOMMON_NUMBER enable the done button.
     */
    enum class LicenseNumberStatus {
        OK,
        UNCOMMON_NUMBER,
        SHORT_NUMBER,
        INVALID_NUMBER,
        VEHICLE_EXISTS
    }

    /**
     * Must be implemented by the host context: create mode reports created vehicles, and edit mode
     * reports updated and deleted ones.
     */
    interface VehicleListener {
        fun onVehicleCreated(vehicle: Vehicle)

        fun onVehicleUpdated(vehicle: Vehicle)

        fun onVehicleDeleted(vehicle: Vehicle)
    }

    companion object {
        private const val ARG_ACTION = "ARG_ACTION"
        private const val ARG_VEHICLE = "ARG_VEHICLE"
        private const val STATE_VEHICLE = "STATE_VEHICLE"
        private const val ARG_UPDATE_ACTIVE_VEHICLE_ON_CHANGE = "ARG_UPDATE_ACTIVE_VEHICLE_ON_CHANGE"
        private const val ACTION_CREATE = 1
        private const val ACTION_EDIT = 2

        /**
         * The create factory sets no ARG_VEHICLE, so isActiveVehicle is false and restoreVehicle
         * starts from Vehicle() unless there is saved state.
         */
        fun newInstance(shouldUpdateActiveVehicle: Boolean): CreateVehicleFragment {
            val fragment = CreateVehicleFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, ACTION_CREATE)
            args.putBoolean(ARG_UPDATE_ACTIVE_VEHICLE_ON_CHANGE, shouldUpdateActiveVehicle)
            fragment.arguments = args
            return fragment
        }

        /**
         * The edit factory omits the update flag, so shouldUpdateActiveVehicle reads its default
         * of true, though EditHandler never uses it.
         */
        fun newInstanceForVehicle(vehicle: Vehicle): CreateVehicleFragment {
            val fragment = CreateVehicleFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, ACTION_EDIT)
            args.putSerializable(ARG_VEHICLE, vehicle)
            fragment.arguments = args
            return fragment
        }
    }
}
