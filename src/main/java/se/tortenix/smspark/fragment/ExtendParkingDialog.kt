/*
 * Shows a receipt for a parking whose stop time was extended, built from a ParkingParcelEvent.
 * newInstance stores the event's parking in the fragment arguments. onCreateDialog reads it back
 * and binds it to a ReceiptView with no vehicle or info. It then wraps the view in an alert dialog
 * whose OK button only closes it.
 */
package se.tortenix.smspark.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.HashMap
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ParkingParcelEvent
import se.tortenix.smspark.view.ReceiptView

class ExtendParkingDialog : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null

    companion object ExtendParkingDialogFactory {
        private const val parkingArgKey = "arg_parking"

        fun newInstance(event: ParkingParcelEvent): ExtendParkingDialog {
            val fragment = ExtendParkingDialog()

            val arguments = Bundle()
            arguments.putParcelable(parkingArgKey, event.parking)

            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments must be non-null, so create this fragment through newInstance; the parking
        // itself may be null.
        val parking = arguments!!.getParcelable<Parking?>(parkingArgKey)
        val receiptView = ReceiptView(context)
        receiptView.bind(getString(R.string.parking_extended), parking, null, null, ReceiptView.ReceiptPurpose.CHANGED_STOPTIME)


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
