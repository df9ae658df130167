/*
 * Stacks a ZoneInfoDetailsView above an arrow button in one column. bindZoneInfo fills the details
 * and decides whether the rates container shows. A click on the button flips the stored
 * preference, logs the change and applies it, while hideExpandButton removes the button and pins
 * the rates open. showRates is the one place that sets the container's visibility and the arrow's
 * angle.
 */
package se.tortenix.smspark.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.util.preferences.AppPreferences
import se.tortenix.smspark.zone.ZoneDisplay

/**
 * A zone's address, company and rates as ZoneInfoDetailsView shows them, with a button below that
 * shows or hides the rates. The choice is kept in AppPreferences.isShowingZoneDetails, so the next
 * zone opens the way the user left the last one, and each toggle is logged.
 */
class ZoneInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), KoinComponent {

    /**
     * Injected lazily through Koin, so each lookup happens on first use rather than at
     * construction.
     */
    private val preferences: AppPreferences by inject()
    private val analytics: AnalyticsManager by inject()
    private val events: AnalyticsEvents by inject()

    private val details = ZoneInfoDetailsView(context)
    private val expandButton = ImageView(context)

    init {
        orientation = VERTICAL
        addView(details)
        // Gives the button an id so it can be found with findViewById.
        expandButton.id = R.id.zoneInfoExpandButton
        expandButton.setImageResource(R.drawable.form_textview_arrow)
        val padding = resources.getDimensionPixelSize(R.dimen.padding_medium)
        expandButton.setPadding(padding, padding, padding, padding)
        expandButton.setOnClickListener {
            // The new state is the opposite of the stored value, not of what this view currently
            // shows.
            val expand = !preferences.isShowingZoneDetails
            preferences.isShowingZoneDetails = expand
            analytics.logEvent(events.startParkingToggleRateInfo(expand))
            showRates(expand)
        }
        addView(expandButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bindZoneInfo(zoneDisplay: ZoneDisplay) {
        details.setZoneInfo(zoneDisplay)
        // Once the button is hidden the rates always show. Otherwise the stored choice decides: a
        // visible button with a false preference hides them.
        showRates(expandButton.visibility != View.VISIBLE || preferences.isShowingZoneDetails)
    }

    /**
     * Shows the rates for good, without the button, as the zone info dialog does.
     */
    fun hideExpandButton() {
        expandButton.visibility = View.GONE
        showRates(true)
    }

    private fun showRates(show: Boolean) {
        // The container is looked up inside the details view on every call, using an id from
        // ResourceIds rather than R.
        details.findViewById<View>(ResourceIds.zoneInfoContainer).visibility = if (show) View.VISIBLE else View.GONE
        // The arrow points up while the rates show and down while they are hidden.
        expandButton.rotation = if (show) -90f else 90f
    }
}
