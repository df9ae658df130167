/*
 * Shows a full-width confirmation dialog whose header, three body texts and two button labels come
 * from a MigrationConfirmationTexts object passed in through the fragment arguments. newInstance
 * stores the texts in a Bundle, and onViewCreated reads them back, fills the views and wires the
 * buttons. It logs analytics both when the dialog is shown and on each button tap. One button
 * opens EasyPark through MigrationManager or the browser launcher, the other just closes the
 * dialog.
 */
package se.tortenix.smspark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmationTexts
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.util.browser.WebBrowser

class MigrationConfirmationDialogFragment : DialogFragment() {
    interface Callback {
        fun onConfirmationTexts(texts: MigrationConfirmationTexts)
    }

    // Injected dependencies via Koin
    private val migrationManager: MigrationManager by inject()
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()

    private val migrationAnalytics: EasyParkAnalyticsManager by inject()
    private val browserLauncher: WebBrowser by inject()

    companion object {
        // Bundle key shared by newInstance when writing the texts and onViewCreated when reading
        // them, so both sides must use this same constant.
        private const val ARG_CONFIRMATION_TEXTS = "arg_confirmation_texts"

        @JvmStatic
        fun newInstance(texts: MigrationConfirmationTexts): MigrationConfirmationDialogFragment {
            return MigrationConfirmationDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CONFIRMATION_TEXTS, texts)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.migration_confirmation, container, false)

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen width while its height follows the
        // content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments or the parcelable are missing, no texts are bound and the layout's
        // defaults stay, but the buttons are still wired below.
        arguments?.getParcelable<MigrationConfirmationTexts>(ARG_CONFIRMATION_TEXTS)?.let { texts ->
            bindTexts(view, texts)
        }
        bindButtons(view)

        // Runs on every view creation, so a recreated dialog logs the shown events again.
        analytics.logEvent(analyticsEvents.migrationConfirmationShown())
        migrationAnalytics.trackMigrationConfirmationViewed()
    }

    private fun bindTexts(v: View, texts: MigrationConfirmationTexts) {
        bindText(v.findViewById(ResourceIds.migrationConfirmationHeaderText), texts.header)
        bindText(v.findViewById(ResourceIds.migrationConfirmationText1), texts.text1)
        bindText(v.findViewById(ResourceIds.migrationConfirmationText2), texts.text2)
        bindText(v.findViewById(ResourceIds.migrationConfirmationText3), texts.text3)

        // Button labels are assigned directly, with no blank check, unlike the text views above.
        v.findViewById<Button>(ResourceIds.migrationConfirmationEPButton).text = texts.buttonEP
        v.findViewById<Button>(ResourceIds.migrationConfirmationSMSButton).text = texts.buttonSMSPark
    }

    private fun bindText(view: TextView, text: String?) {
        // Null, empty or whitespace-only text hides the view with GONE so it takes no space; for
        // example "  " hides it and "Hej" shows it.
        if (text.isNullOrBlank()) {
            view.visibility = View.GONE
        } else {
            view.text = text
            // Visibility is set explicitly so that a view hidden on an earlier bind becomes
            // visible again.
            view.visibility = View.VISIBLE
        }
    }

    private fun bindButtons(v: View) {
        v.findViewById<Button>(ResourceIds.migrationConfirmationEPButton).setOnClickListener {
            analytics.logEvent(analyticsEvents.migrationOpenEasyParkTapped())
            migrationAnalytics.trackMigrationConfirmationViewed(openEasyPark = true)
            // With no context, for example when the fragment is detached, navigation is skipped
            // but the dialog is still dismissed.
            context?.let {
                // The installed check picks the route: the EasyPark URI goes through the browser
                // launcher, otherwise MigrationManager.openEasyPark handles navigation.
                if (migrationManager.isAppInstalled()) {
                    browserLauncher.openUri(it, migrationManager.getEasyParkUri())
                } else {
                    migrationManager.openEasyPark(it)
                }
            }
            dismiss()
        }

        v.findViewById<Button>(ResourceIds.migrationConfirmationSMSButton).setOnClickListener {
            analytics.logEvent(analyticsEvents.migrationContinueSmsParkTapped())
            // This path only records analytics and closes the dialog, without any navigation.
            migrationAnalytics.trackMigrationConfirmationViewed(continueWithSmsPark = true)
            dismiss()
        }
    }
}
