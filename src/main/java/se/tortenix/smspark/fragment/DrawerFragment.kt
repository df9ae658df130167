/*
 * Builds the navigation drawer panel. It inflates the layout, binds tap handlers that start info
 * screens, open web pages, share the app or hand logout to the host activity, and hides a loading
 * indicator. The indicator view is captured in onCreateView, so onResume and both Otto event
 * handlers rely on the view having been created first. Web pages go through the injected
 * WebBrowser via openUrl: drawer menu items pass external as true, while a received web login
 * passes false.
 */
package se.tortenix.smspark.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.squareup.otto.Subscribe
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.AppRegRedirectActivity
import se.tortenix.smspark.InfoHowAppWorkActivity
import se.tortenix.smspark.InfoPaymentActivity
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.WebLoginEvent
import se.tortenix.smspark.util.browser.WebBrowser

class DrawerFragment : BaseFragment() {
    /**
     * Koin's inject() resolves each dependency lazily, on first use rather than when the fragment
     * is constructed.
     */
    private val browserLauncher: WebBrowser by inject()
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingProgress: View

    private fun bindClickListeners(view: View) {
        view.findViewById<TextView>(ResourceIds.drawer_summary).setOnClickListener {
            startActivity(Intent(activity, InfoHowAppWorkActivity::class.java))
        }

        view.findViewById<TextView>(ResourceIds.drawer_payment_info).setOnClickListener {
            startActivity(Intent(activity, InfoPaymentActivity::class.java))
        }

        view.findViewById<TextView>(ResourceIds.drawer_company).setOnClickListener {
            analytics.logEvent(analyticsEvents.moreCompanyInfoTapped())
            openUrl(getString(R.string.company_parking_url), true)
        }

        view.findViewById<TextView>(ResourceIds.drawer_questions).setOnClickListener {
            analytics.logEvent(analyticsEvents.moreCommonQuestionsTapped())
            openUrl(getString(R.string.common_questions_url), true)
        }

        // Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the
        // target app each time.
        view.findViewById<TextView>(ResourceIds.drawer_share).setOnClickListener {
                analytics.logEvent(analyticsEvents.moreShareAppTapped())
                val shareIntent = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.try_sms_park))
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        }

        // Requires the host to be an AppRegRedirectActivity; any other host throws ClassCastException on tap.
        view.findViewById<TextView>(ResourceIds.drawer_logout).setOnClickListener {
            (activity as AppRegRedirectActivity).redirectToAppRegistration()
        }
    }

    private fun openUrl(url: String, external: Boolean) {
        context?.let { ctx ->
            if (external) {
                browserLauncher.openUri(ctx, Uri.parse(url))
            } else {
                // Pages opened from a web login are marked as shown inside the app
                browserLauncher.openLink(ctx,
                        Uri.parse(url).buildUpon().appendQueryParameter("in_app", "true").build())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
        loadingProgress = view.findViewById<ProgressBar>(ResourceIds.loading_progress)
        bindClickListeners(view)
        return view
    }

    /**
     * Hides the indicator on every resume, before delegating to the superclass.
     */
    override fun onResume() {
        loadingProgress.visibility = View.GONE
        super.onResume()
    }

    /**
     * Otto calls this when an ApiErrorEvent is posted on a bus this fragment is registered with;
     * it only clears the loading indicator.
     */
    @Subscribe fun onNetworkFailure(event: ApiErrorEvent) {
        loadingProgress.visibility = View.GONE
    }

    /**
     * Clears the indicator, then opens the login URL through the non-external branch of openUrl.
     */
    @Subscribe fun onWebLoginReceived(event: WebLoginEvent) {
        loadingProgress.visibility = View.GONE
        openUrl(event.webLogin.url, false)
    }
}
