/*
 * Base fragment that ties each screen to the shared Otto bus and shows at most one error dialog at
 * a time. It registers with the bus on resume and unregisters on pause, so the subscriber methods
 * of subclasses get events only while resumed, and postEvent sends through the same bus. Both
 * error dialog methods share the errorShown flag and drop requests while it is set. Subclasses
 * override getScreenTitle and onBackPressed.
 */
package se.tortenix.smspark.fragment

import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.squareup.otto.Bus
import com.trello.rxlifecycle3.components.support.RxFragment
import se.tortenix.smspark.AppRegRedirectActivity
import se.tortenix.smspark.BusProvider
import se.tortenix.smspark.R
import java.util.HashMap

open class BaseFragment : RxFragment() {
    private val bus: Bus = BusProvider.getBus()
    /**
     * Set before a dialog is built, so a second error that arrives while one is up is ignored.
     */
    private var errorShown = false

    override fun onPause() {
        super.onPause()
        // Pairs with the register in onResume, so the fragment receives no bus events while
        // paused.
        bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        bus.register(this)
        // The title is only pushed when non-empty, so fragments keeping the default "" leave the
        // activity title as it is. Hosts that are not an AppRegRedirectActivity are skipped.
        if (!TextUtils.isEmpty(getScreenTitle())) {
            (activity as? AppRegRedirectActivity)?.setTitle(getScreenTitle())
        }
    }

    protected fun postEvent(event: Any) {
        bus.post(event)
    }

    /**
     * Non-cancelable error whose only button sends the user to app registration through
     * ErrorDialogOkListener; returns at once if an error dialog is already up.
     */
    protected open fun showErrorWithAction(errorMessage: String) {
        if (errorShown) {
            return
        }

        val activity = requireActivity()
            errorShown = true
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(resources.getString(R.string.error_message_title))
                    .setCancelable(false)
                    .setMessage(errorMessage)
                    .setPositiveButton(resources.getString(R.string.ok), ErrorDialogOkListener(
                            activity))
            builder.show()

    }

    /**
     * Resolves both string resource ids and delegates, so the same one-dialog guard applies.
     */
    protected open fun showErrorFromResources(title: Int, message: Int) {
        showErrorDialog(getString(title), getString(message))
    }

    /**
     * The dismiss listener clears errorShown whichever way the dialog closes, so the next error
     * can then be shown.
     */
    protected open fun showErrorDialog(errorTitle: String, errorMessage: String) {
        if (errorShown) {
            return
        }
        errorShown = true
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .setNeutralButton(resources.getString(R.string.close), null)
                .setOnDismissListener(DialogInterface.OnDismissListener { errorShown = false })
        builder.show()
    }

    // Dismisses the dialog and hands control back to the hosting activity.
    private class ErrorDialogOkListener(private val activity: FragmentActivity) : DialogInterface.OnClickListener {
        /**
         * Requires the host to be an AppRegRedirectActivity; the cast throws otherwise.
         */
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
            (activity as AppRegRedirectActivity).redirectToAppRegistration()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: HashMap<*, *>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * The default empty title makes onResume leave the activity title unchanged.
     */
    open fun getScreenTitle(): String {
        return ""
    }

    /**
     * Default returns false; subclasses may override this to report a handled back press.
     */
    open fun onBackPressed(): Boolean {
        return false
    }
}
