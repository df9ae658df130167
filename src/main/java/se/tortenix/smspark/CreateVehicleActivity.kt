/*
 * Hosts CreateVehicleFragment in R.id.container, either to create a new vehicle or to edit one
 * passed in the launching intent, chosen by the intent action. The fragment reports back through
 * the VehicleListener callbacks. For a save, the activity logs an analytics event, returns the
 * vehicle under EXTRA_VEHICLE with RESULT_OK, and finishes. It is registered on the default
 * EventBus only between onResume and onPause, so an ApiErrorEvent2 posted in that window shows an
 * alert dialog.
 */
package se.tortenix.smspark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.VehicleView
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.event.ApiErrorEvent2
import se.tortenix.smspark.fragment.CreateVehicleFragment
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.DialogUtils
import se.tortenix.smspark.util.SafeRunner

class CreateVehicleActivity : AppRegRedirectActivity(), CreateVehicleFragment.VehicleListener {

    private val analyticsManager : AnalyticsManager by inject()
    private val vehicleEventFactory : AnalyticsEvents by inject()

    /**
     * True when the fragment manager has restored a fragment after recreation. onCreate uses this
     * to avoid stacking a second copy.
     */
    private fun hasContainerFragment() : Boolean {
        return supportFragmentManager.findFragmentById(R.id.container) != null
    }

    private fun showCreateFragment() {

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The create fragment is told whether saving should also update the active vehicle, which
        // the intent decides.
        val fragment = CreateVehicleFragment.newInstance(shouldUpdateActiveVehicle())
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.commit()
    }

    private fun showEditFragment(vehicle: Vehicle) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = CreateVehicleFragment.newInstanceForVehicle(vehicle)
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.commit()
    }


    private fun shouldUpdateActiveVehicle(): Boolean {
        // Defaults to true when the extra is absent, and the elvis operator also gives true when
        // intent is null.
        return intent?.getBooleanExtra(EXTRA_UPDATE_ACTIVE_VEHICLE_ON_CHANGE, true) ?: true
    }

    override fun onVehicleCreated(vehicle: Vehicle) {
        val data = Intent().also {
            it.putExtra(EXTRA_VEHICLE, vehicle)
        }
        // Called after a create, so true marks a new vehicle.
        analyticsManager.logEvent(vehicleEventFactory.selectVehicleSaved(true, vehicle))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onVehicleUpdated(vehicle: Vehicle) {
        val data = Intent().also {
            it.putExtra(EXTRA_VEHICLE, vehicle)
        }

        // False marks this as a save of an existing vehicle, in contrast to onVehicleCreated.
        analyticsManager.logEvent(vehicleEventFactory.selectVehicleSaved(false, vehicle))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onVehicleDeleted(vehicle: Vehicle) {
        // This path calls no setResult and puts no vehicle in a result intent before finishing.
        analyticsManager.logEvent(vehicleEventFactory.selectVehicleDeleteVehicle(VehicleView.VehicleDetailsView))
        finish()
    }

    @Subscribe
    fun onApiErrorEvent(event: ApiErrorEvent2) {
        // Prefers the user-facing message. When that is null or blank it falls back to the HTTP
        // code as text, and if apiError itself is null the text is "null".
        val message: String = if (event.apiError?.errorMessageUser.isNullOrBlank()) {
            event.apiError?.httpCode.toString()
        } else {
            event.apiError?.errorMessageUser.toString()
        }
        SafeRunner.runSafely {
            DialogUtils.showAlert(this, getString(R.string.error_message_title), message)
        }
    }

    companion object {
        /**
         * Intent extra key used both for the vehicle to edit and for the saved vehicle returned to
         * the caller.
         */
        @JvmField val EXTRA_VEHICLE = "EXTRA_VEHICLE"
        @JvmField val EXTRA_UPDATE_ACTIVE_VEHICLE_ON_CHANGE = "EXTRA_UPDATE_ACTIVE_VEHICLE_ON_CHANGE"

        /**
         * The two accepted launch actions. onCreate throws for any other action, including none.
         */
        @JvmField val ACTION_CREATE_VEHICLE = "ACTION_CREATE_VEHICLE"
        @JvmField val ACTION_EDIT_VEHICLE = "ACTION_EDIT_VEHICLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_car)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val action = intent.action

        // Skipped when a restored fragment already exists, so a recreated activity keeps its state
        // and does not re-check the action or the extra.
        if (!hasContainerFragment()) {
            when (action) {
                ACTION_CREATE_VEHICLE -> {
                    showCreateFragment()
                }
                ACTION_EDIT_VEHICLE -> {
                    // A missing extra, or one that is not a Vehicle, fails immediately with a
                    // RuntimeException.
                    val extra = intent.getSerializableExtra(EXTRA_VEHICLE)
                    if (extra !is Vehicle) {
                        throw RuntimeException("$EXTRA_VEHICLE must be present and be of type Vehicle")
                    }
                    showEditFragment(extra)
                }
                else -> throw RuntimeException("Activity must either have action $ACTION_CREATE_VEHICLE or $ACTION_EDIT_VEHICLE")
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow finishes the activity like Back. Returning true for every item means no
        // selection ever reaches super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here keeps error dialogs limited to the foreground. The isRegistered check
        // on each side avoids a double register, which EventBus rejects.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

}
