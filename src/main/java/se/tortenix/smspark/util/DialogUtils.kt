/*
 * Shows a simple titled alert with a single OK button, and does nothing when no context is given.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.content.DialogInterface

object DialogUtils {
    fun showAlert(context: Context?, title: String, message: String) {
        if (context != null) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton(context.getString(android.R.string.ok), NoOpClickListener)
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * The OK button needs a listener but takes no action; the dialog closes itself on the click.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
}
