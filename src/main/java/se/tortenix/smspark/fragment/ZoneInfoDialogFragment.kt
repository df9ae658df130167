/*
 * Shows a zone's details in an alert dialog: newInstance puts the zone into the fragment
 * arguments, and onCreateDialog reads it back to build a padded ZoneInfoDetailsView with the zone
 * code in the title and a close button.
 */
package se.tortenix.smspark.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.HashMap
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.view.ZoneInfoDetailsView
import se.tortenix.smspark.zone.ZoneDisplay

class ZoneInfoDialogFragment : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs the arguments set by newInstance; without them the !! throws a
        // NullPointerException.
        val zone = arguments!!.getParcelable<Zone>(ZONE)!!

        val zoneInfoView = ZoneInfoDetailsView(context!!).apply {
            val padding = this@ZoneInfoDialogFragment.context!!.resources.getDimension(R.dimen.padding_large).toInt()
            // Padding goes on the left, top and right; the bottom padding is 0.
            setPadding(padding, padding, padding, 0)
            setZoneInfo(ZoneDisplay(zone))
        }
        // The title is the zone label, a space and the zone code, e.g. code 1234 gives the label
        // followed by 1234.
        val title = getString(R.string.zone) + " " + zone.zoneCode
        return AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setView(zoneInfoView)
                .setPositiveButton(R.string.close, null)
                .create()
    }

    companion object {
        // Argument key under which the zone is passed to the dialog
        private val ZONE = "arg_zone"

        /**
         * Use this instead of the constructor, since onCreateDialog reads the zone from the
         * arguments.
         */
        fun newInstance(zone: Zone): ZoneInfoDialogFragment = ZoneInfoDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ZONE, zone)
            }
        }
    }
}
