/*
 * Shows customer service opening hours on a contact screen. Each resume first displays the hours
 * cached in preferences, then loads news from the API, shows its hours and stores them as the new
 * cache. Each resume also logs a contact-us analytics event.
 */
package se.tortenix.smspark

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.SmsParkAnalyticsEventFactory
import se.tortenix.smspark.api.client.SmsParkApi
import se.tortenix.smspark.util.preferences.Preferences
import se.tortenix.smspark.util.retryingOnRamp

class InfoContactUsActivity : AppRegRedirectActivity() {

    /**
     * Holds the cached hours; a null value means nothing is cached yet, so nothing is shown until
     * the server answers.
     */
    val preferences by inject<Preferences>()
    private val analyticsManager by inject<AnalyticsManager>()
    private val eventFactory by inject<SmsParkAnalyticsEventFactory>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_contact_us)
    }

    override fun onResume() {
        // Show the cached hours right away, then refresh them from the server
        preferences.customerServiceHours?.let { opening -> showOpeningHours(opening) }
        // Runs on every resume and is disposed by the lifecycle binding at the matching pause, so
        // late results never touch a stopped screen.
        SmsParkApi.instance.loadNews()
            .retryingOnRamp()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { Log.e(TAG, "Failed to load news", it) },
                onNext = { news ->
                    showOpeningHours(news.customerServiceHours)
                    preferences.customerServiceHours = news.customerServiceHours
                }
            )

        analyticsManager.log(eventFactory.contactUsEvent())
        super.onResume()
    }

    /**
     * Called for cached and fresh hours alike, so the progress indicator disappears as soon as
     * either arrives.
     */
    private fun showOpeningHours(opening: String) {
        (findViewById<View>(R.id.openingHoursText) as TextView).text = opening
        val progress = findViewById<View>(R.id.openingHoursProgress)
        progress.visibility = View.GONE
    }

    companion object {
        private const val TAG = "InfoContactUsActivity"
    }
}
