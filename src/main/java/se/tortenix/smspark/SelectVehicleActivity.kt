/*
 * Lets the user pick a vehicle from a sorted list and hands it back to the caller as a RESULT_OK
 * intent under EXTRA_VEHICLE_KEY. In onResume, swipe-to-refresh gestures and requestReload
 * emissions are merged into one stream that loads vehicles from the repository, and each result
 * goes to showVehicles. Taps on list rows either return the vehicle, open a remove dialog or open
 * the edit flow, and the add button opens the create flow, whose result is passed on as this
 * screen's own result. Two flags, saved and restored with instance state, decide when an empty
 * list jumps straight into the create flow and when cancelling that flow closes this screen. The
 * screen is registered on EventBus only between onResume and onPause, so API error dialogs appear
 * only while it is in the foreground.
 */
package se.tortenix.smspark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jakewharton.rxbinding3.swiperefreshlayout.refreshes
import com.jakewharton.rxbinding3.view.clicks
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import retrofit2.HttpException
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.adapters.VehicleListAdapter
import se.tortenix.smspark.event.ApiErrorEvent2
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.network.error.NetworkErrorHandler
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.VehicleView
import se.tortenix.smspark.util.DialogUtils
import se.tortenix.smspark.util.LoadingStatus
import se.tortenix.smspark.util.SafeRunner
import se.tortenix.smspark.util.ViewUtils
import se.tortenix.smspark.util.VehicleComparator
import se.tortenix.smspark.util.preventDoubleClick
import se.tortenix.smspark.util.observeMainThread
import se.tortenix.smspark.util.toLoadingObservable

class SelectVehicleActivity : AppRegRedirectActivity() {

    companion object {
        private val TAG = SelectVehicleActivity::class.java.simpleName

        /**
         * Bundle key under which emptyViewShown is saved and restored.
         */
        private const val USING_NO_VEHICLES_SHORTCUT_KEY = "usingNoVehiclesShortcut"
        private const val VEHICLES_LOADED_KEY = "VEHICLES_LOADED"

        const val EXTRA_VEHICLE_KEY = "EXTRA_VEHICLE"

        const val REQUEST_CREATE_VEHICLE = 201
        const val REQUEST_EDIT_VEHICLE = 202
    }

    /**
     * Set to true once an empty list has been shown, and never set back to false here. While true,
     * cancelling the create flow finishes this screen as well.
     */
    private var emptyViewShown = false
    /**
     * Stays false until the first showVehicles call, so the automatic jump to the create flow can
     * only happen on the first load.
     */
    private var vehiclesLoaded = false

    private val vehicleManager: VehicleRepository by inject()
    private val analyticsEvents: AnalyticsEvents by inject()
    private val analytics: AnalyticsManager by inject()

    /**
     * Lets code trigger a reload, alongside swipe gestures, in the stream built in onResume. The
     * emitted value is ignored because switchMap only reacts to the emission itself.
     */
    private val refreshSubject: PublishSubject<Boolean> = PublishSubject.create()
    private val adapter = VehicleListAdapter()

    private fun returnSelectedVehicle(vehicle: Vehicle) {
        analytics.logEvent(analyticsEvents.selectVehicleSelected())
        val data = Intent()
        data.putExtra(EXTRA_VEHICLE_KEY, vehicle)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun openCreateVehicle() {
        val intent = Intent(this, CreateVehicleActivity::class.java)
        intent.action = CreateVehicleActivity.ACTION_CREATE_VEHICLE
        startActivityForResult(intent, REQUEST_CREATE_VEHICLE)
    }

    private fun openEditVehicle(vehicle: Vehicle) {
        val intent = Intent(this, CreateVehicleActivity::class.java)
        intent.action = CreateVehicleActivity.ACTION_EDIT_VEHICLE
        intent.putExtra(CreateVehicleActivity.EXTRA_VEHICLE, vehicle)
        startActivityForResult(intent, REQUEST_EDIT_VEHICLE)
    }


    /**
     * Trigger the refresh of car list.
     */
    private fun requestReload() {
        // A PublishSubject does not replay, so this emission only has an effect while the onResume
        // subscription is live.
        refreshSubject.onNext(true)
    }

    private fun setupFab() {
        // The subscription is made in onCreate, so bindToLifecycle disposes it at onDestroy.
        findViewById<ImageButton>(R.id.fab).clicks()
                .preventDoubleClick()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { Log.e(TAG, "Failed to open create car flow") },
                        onNext = {
                            analytics.logEvent(analyticsEvents.selectVehicleAddTapped())
                            openCreateVehicle()
                        }
                )
    }

    private fun setupVehicleList() {
        findViewById<RecyclerView>(R.id.vehicleListView).addItemDecoration(
                DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))

        findViewById<RecyclerView>(R.id.vehicleListView).adapter = adapter

        // Each of the adapter's three streams is routed to one action: a tap returns the vehicle,
        // a long press asks to remove it, and edit opens the edit flow.
        adapter.getClickSubject().preventDoubleClick().bindToLifecycle(this)
                .subscribeBy(onError = { Log.d(TAG, "Click vehicle failed", it) },
                        onNext = { returnSelectedVehicle(it) })

        adapter.getLongClickSubject().preventDoubleClick().bindToLifecycle(this)
                .subscribeBy(onError = { Log.d(TAG, "Click vehicle failed", it) },
                        onNext = { showRemoveDialog(it) })

        adapter.getEditSubject().preventDoubleClick().bindToLifecycle(this)
                .subscribeBy(onError = { Log.d(TAG, "Click edit vehicle failed", it) },
                        onNext = { editVehicle(it) })
    }

    private fun editVehicle(vehicle: Vehicle) {
        analytics.logEvent(analyticsEvents.selectVehicleEditTapped(vehicle))
        openEditVehicle(vehicle)
    }

    private fun showRemoveDialog(vehicle: Vehicle) {
        // run returns its last expression, the Builder from setNegativeButton, so show() builds
        // the dialog and displays it.
        val alertDialog = AlertDialog.Builder(this).run {
            setTitle(R.string.title_remove_vehicle)
            setMessage(getString(R.string.remove_vehicle_question, vehicle.regnum))
            setPositiveButton(R.string.ok, { _, _ ->
                deleteVehicle(vehicle)
            })
            setNegativeButton(R.string.cancel, null)
        }
        alertDialog.show()
    }

    private fun updateLoadingStatus(status: LoadingStatus) {
        // STARTED hides the holder and shows only the spinner, LOADING shows both, and FINISHED
        // hides both.
        when (status) {
            LoadingStatus.STARTED -> {
                ViewUtils.hideViews(findViewById(R.id.loadingSpinnerHolder))
                ViewUtils.showViews(findViewById(R.id.loadingSpinner))
            }
            LoadingStatus.LOADING -> {
                ViewUtils.showViews(findViewById(R.id.loadingSpinnerHolder),
                        findViewById(R.id.loadingSpinner))
            }
            LoadingStatus.FINISHED -> {
                ViewUtils.hideViews(findViewById(R.id.loadingSpinnerHolder),
                        findViewById(R.id.loadingSpinner))
            }
        }
    }

    private fun showVehicles(vehicles: List<Vehicle>) {
        val sortedVehicles = vehicles.sortedWith(VehicleComparator())

        adapter.vehicles = sortedVehicles.map { VehicleListAdapter.VehicleItem(it) }
        adapter.notifyDataSetChanged()

        // An empty result shows the empty view. If this is the first load, it also opens the
        // create flow, while a later empty reload only shows the empty view.
        if (adapter.isEmpty()) {
            findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
            emptyViewShown = true
            if (!vehiclesLoaded) {
                // Skip list entirely and directly go to create flow
                openCreateVehicle()
            }
        } else {
            findViewById<TextView>(R.id.emptyView).visibility = View.GONE
        }

        // Stops the swipe indicator once the data has arrived, whether the reload came from a
        // gesture or from requestReload.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshVehicleView).isRefreshing = false

        vehiclesLoaded = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A vehicle created here is returned straight to this screen's caller, so the new
            // vehicle counts as the selection. Results for REQUEST_EDIT_VEHICLE are not handled
            // here, and the list refreshes on the next onResume.
            REQUEST_CREATE_VEHICLE -> if (resultCode == Activity.RESULT_OK && data != null) {
                val intent = Intent()
                intent.putExtra(EXTRA_VEHICLE_KEY, data.getSerializableExtra(CreateVehicleActivity.EXTRA_VEHICLE))
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (resultCode == Activity.RESULT_CANCELED && emptyViewShown) {
                finish()
            }
        }

    }

    @Subscribe
    fun onApiErrorEvent(event: ApiErrorEvent2) {
        // Uses the user message unless it is null or blank. Otherwise it falls back to the HTTP
        // code as text, so a blank message with code 500 shows "500".
        var text: String = event.apiError?.errorMessageUser?.takeIf { it.isNotBlank() } ?: event.apiError?.httpCode.toString()
        SafeRunner.runSafely {
            DialogUtils.showAlert(this, getString(R.string.error_message_title), text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle)
        setupVehicleList()
        setupFab()
    }

    override fun onPause() {
        super.onPause()
        // The isRegistered checks keep register and unregister balanced across repeated pause and
        // resume cycles.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restoring both flags keeps an empty list from reopening the create flow after the
        // activity is recreated.
        emptyViewShown = savedInstanceState.getBoolean(USING_NO_VEHICLES_SHORTCUT_KEY, false)
        vehiclesLoaded = savedInstanceState.getBoolean(VEHICLES_LOADED_KEY, false)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Built on every onResume. Because bindToLifecycle is called while resumed, the stream is
        // disposed at onPause, so only one is active at a time. switchMap drops a pending load
        // when a new refresh arrives. An error ends the stream until the next onResume, and
        // results with a null value are ignored.
        Observable.merge(findViewById<SwipeRefreshLayout>(R.id.swipeRefreshVehicleView).refreshes(), refreshSubject)
                .switchMap { vehicleManager.loadVehicles() }
                .observeMainThread()
                .bindToLifecycle(this)
                .subscribeBy(onError = { t ->
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshVehicleView).isRefreshing = false
                    NetworkErrorHandler(this).accept(t)
                }, onNext = { r ->
                    r.value?.let { showVehicles(it) }
                })

        // Called after subscribing, because the subject would drop an emission that came earlier.
        requestReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onRestoreInstanceState can bring back both flags.
        outState.putBoolean(USING_NO_VEHICLES_SHORTCUT_KEY, emptyViewShown)
        outState.putBoolean(VEHICLES_LOADED_KEY, vehiclesLoaded)
    }

    private fun deleteVehicle(vehicle: Vehicle) {
        // Each LoadingStatus from the loading observable drives the spinner. When FINISHED
        // arrives, the list reloads and the deletion is logged.
        vehicleManager.deleteVehicle(vehicle)
                .toLoadingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribeBy(onComplete = { updateLoadingStatus(LoadingStatus.FINISHED) }, onError = { e ->
                    updateLoadingStatus(LoadingStatus.FINISHED)
                    NetworkErrorHandler(this, defaultErrorMessageId = R.string.failed_delete_vehicle).accept(e)
                    if(e is HttpException && (e.code() == 400 || e.code() == 404)) {
                        // A 400 or 404 from the server also triggers a reload, so the list matches
                        // the repository again. Other errors leave the list unchanged.
                        requestReload()
                    }
                }, onNext = { loadingStatus ->
                    if (loadingStatus == LoadingStatus.FINISHED) {
                        requestReload()
                        analytics.logEvent(analyticsEvents.selectVehicleDeleteVehicle(VehicleView.VehicleListView))
                    }
                    updateLoadingStatus(loadingStatus)
                })
    }
}
