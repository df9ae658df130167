/*
 * Shows payment information with one button that asks, over the shared event bus, for a web login
 * aimed at the payment page, then opens the returned URL in a browser. The activity is registered
 * on the bus only between onResume and onPause, so its two subscriber methods receive events only
 * while it is in front. The button stays disabled while a request is pending and is enabled again
 * by either a WebLoginEvent or an ApiErrorEvent.
 */
package se.tortenix.smspark

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import com.squareup.otto.Subscribe
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.RequestWebLoginEvent
import se.tortenix.smspark.event.WebLoginEvent
import se.tortenix.smspark.util.browser.WebBrowser

class InfoPaymentActivity : AppRegRedirectActivity() {

    private val browserLauncher by inject<WebBrowser>()
    private val analytics by inject<AnalyticsManager>()
    private val analyticsEvents by inject<AnalyticsEvents>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_layout)
        findViewById<Button>(R.id.paymentOption)?.setOnClickListener {
            analytics.logEvent(analyticsEvents.moreChangePaymentTapped())

            // Disabling the button keeps further taps from posting more requests until a reply
            // event enables it again.
            findViewById<Button>(R.id.paymentOption)?.isEnabled = false
            BusProvider.getBus().post(RequestWebLoginEvent(RequestWebLoginEvent.WebTarget.PAYMENT))
        }
    }

    @Subscribe
    fun onNetworkFailure(event: ApiErrorEvent) {
        // Any ApiErrorEvent posted on the bus enables the button, whether or not it belongs to
        // this request.
        findViewById<Button>(R.id.paymentOption)?.isEnabled = true
    }

    override fun onPause() {
        super.onPause()

        BusProvider.getBus().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        BusProvider.getBus().register(this)
        analytics.logEvent(analyticsEvents.morePaymentInfoLanded())
    }

    @Subscribe
    fun onWebLoginReceived(event: WebLoginEvent) {
        findViewById<Button>(R.id.paymentOption)?.isEnabled = true

        val webLogin = event.webLogin
        // A URL with no query gains "?in_app=true", and one that already has a query gains
        // "&in_app=true" after the existing parameters.
        val uri = Uri.parse(webLogin.url)
            .buildUpon()
            .appendQueryParameter("in_app", "true")
            .build()

        browserLauncher.openLink(this, uri)
    }
}
