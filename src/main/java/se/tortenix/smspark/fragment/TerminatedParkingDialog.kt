/*
 * Shown when a parking has ended and presents its receipt. newInstance stores the parking and the
 * optional info from a ParkingResponseParcelEvent as arguments. onCreateDialog reads them back and
 * binds them to a ReceiptView with no vehicle under the END_PARKING purpose. It returns an alert
 * dialog with one OK button that just closes it.
 */
package se.tortenix.smspark.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.HashMap
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ParkingResponseParcelEvent
import se.tortenix.smspark.view.ReceiptView

class TerminatedParkingDialog : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null

    companion object TerminatedParkingDialogFactory {
        private const val parkingArgKey = "arg_parking"
        private const val infoArgKey = "arg_info"

        fun newInstance(event: ParkingResponseParcelEvent): TerminatedParkingDialog {
            val fragment = TerminatedParkingDialog()

            val arguments = Bundle()
            // Keeping the data in arguments lets the fragment framework recreate the dialog with
            // the same parking after a configuration change.
            arguments.putParcelable(parkingArgKey, event.parking)
            arguments.putString(infoArgKey, event.optionalInfo)

            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parking = arguments!!.getParcelable<Parking?>(parkingArgKey)
        val info = arguments!!.getString(infoArgKey)
        val receiptView = ReceiptView(context)
        receiptView.bind(getString(R.string.message_parking_terminated_title), parking, null, info, ReceiptView.ReceiptPurpose.END_PARKING)


        // activity!! throws unless the dialog is attached to an activity when it is created.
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
