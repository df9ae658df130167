/*
 * Tells the user that a repeating parking was terminated and shows its receipt. newInstance copies
 * the event's parking and optional info text into the arguments bundle. onCreateDialog reads both
 * back and binds them to a ReceiptView with no vehicle under the CHANGED_STOPTIME purpose. It
 * returns an alert dialog whose OK button only closes it.
 */
package se.tortenix.smspark.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.HashMap
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ParkingResponseEvent
import se.tortenix.smspark.view.ReceiptView

class RepeatingParkingTerminatedDialog : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null

    companion object RepeatingParkingTerminatedDialogFactory {
        private const val parkingArgKey = "arg_parking"
        private const val infoArgKey = "arg_info"

        fun newInstance(event: ParkingResponseEvent): RepeatingParkingTerminatedDialog {
            val fragment = RepeatingParkingTerminatedDialog()

            val arguments = Bundle()
            arguments.putParcelable(parkingArgKey, event.parking)
            arguments.putString(infoArgKey, event.optionalInfo)

            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parking = arguments!!.getParcelable<Parking?>(parkingArgKey)
        // getString returns null when the event had no optional info, and that null goes on to the
        // receipt.
        val info = arguments!!.getString(infoArgKey)
        val receiptView = ReceiptView(context)
        receiptView.bind(getString(R.string.message_repeating_parking_terminated_title), parking, null, info, ReceiptView.ReceiptPurpose.CHANGED_STOPTIME)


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
