/*
 * Confirms a newly started parking by showing its receipt. newInstance stores the parking, the
 * vehicle and the optional info from a ParkingVehicleEvent in the arguments. onCreateDialog reads
 * all three back and binds them to a ReceiptView under the NEW_PARKING purpose. It wraps the view
 * in an alert dialog with an OK button that closes it.
 */
package se.tortenix.smspark.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.HashMap
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ParkingVehicleEvent
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.view.ReceiptView

class StartParkingDialog : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null

    companion object StartParkingDialogFactory {
        private const val parkingArgKey = "arg_parking"
        private const val vehicleArgKey = "arg_vehicle"
        private const val infoArgKey = "arg_info"

        fun newInstance(event: ParkingVehicleEvent): StartParkingDialog {
            val fragment = StartParkingDialog()

            val arguments = Bundle()
            arguments.putParcelable(parkingArgKey, event.parking)
            // The vehicle is stored as a Serializable, so it is read back with getSerializable and
            // a cast.
            arguments.putSerializable(vehicleArgKey, event.vehicle)
            arguments.putString(infoArgKey, event.optionalInfo)

            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parking = arguments!!.getParcelable<Parking?>(parkingArgKey)
        // The non-null cast throws if no vehicle was stored, whereas parking and info may be null.
        val vehicle = arguments!!.getSerializable(vehicleArgKey) as Vehicle
        val info = arguments!!.getString(infoArgKey)
        val receiptView = ReceiptView(context)
        receiptView.bind(getString(R.string.message_start_parking_title), parking, vehicle, info, ReceiptView.ReceiptPurpose.NEW_PARKING)

        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setView(receiptView)
                .setPositiveButton(R.string.ok, null)

        return alertDialogBuilder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }
}
