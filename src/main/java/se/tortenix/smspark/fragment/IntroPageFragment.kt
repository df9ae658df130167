/*
 * Shows one onboarding page whose title, description, image and button visibility depend on a page
 * number passed in through fragment arguments. newInstance stores the number in the argument
 * bundle, onCreateView reads it back before inflating, and bindViews then fills the views for
 * pages 0 to 3. Both buttons end onboarding by asking the hosting IntroActivity to open app
 * registration, then log a matching analytics event.
 */
package se.tortenix.smspark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.IntroActivity
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents

class IntroPageFragment : BaseFragment() {

    /**
     * Read from the arguments in onCreateView, which must happen before bindViews runs because the
     * when block branches on it.
     */
    private var pageNumber: Int = 0
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()

    companion object {
        // Keeping the page in arguments rather than a constructor parameter lets it survive when
        // Android recreates the fragment.
        fun newInstance(pageNumber: Int) = IntroPageFragment().apply {
            arguments = Bundle().apply { putInt("page_number", pageNumber) }
        }
    }

    private fun bindViews(view: View) {
        // finishOnboarding runs before logging, so if its cast fails no event is recorded.
        view.findViewById<Button>(ResourceIds.login_now_btn).setOnClickListener {
            finishOnboarding()
            analytics.logEvent(analyticsEvents.onboardingLoginTapped())
        }

        view.findViewById<Button>(ResourceIds.start_using_btn).setOnClickListener {
            finishOnboarding()
            analytics.logEvent(analyticsEvents.onboardingStartTapped())
        }

        // Each page overwrites the same three views; an unlisted number such as 4 keeps the
        // layout's own content. For example, newInstance(2) shows the payment text and image with
        // the login button hidden.
        when (pageNumber) {
            0 -> {
                view.findViewById<TextView>(ResourceIds.title).setText(R.string.onboarding_welcome)
                view.findViewById<TextView>(ResourceIds.description).setText(R.string.onboarding_welcome_description)
                view.findViewById<ImageView>(ResourceIds.graphicImageView).setImageResource(R.drawable.onboarding_earth_map)
            }
            1 -> {
                view.findViewById<TextView>(ResourceIds.title).setText(R.string.onboarding_parking)
                view.findViewById<TextView>(ResourceIds.description).setText(R.string.onboarding_parking_description)
                view.findViewById<ImageView>(ResourceIds.graphicImageView).setImageResource(R.drawable.onboarding_parked_car)
                // The login button keeps its laid-out visibility only on page 0; pages 1 to 3 hide
                // it.
                view.findViewById<Button>(ResourceIds.login_now_btn).visibility = View.GONE
            }
            2 -> {
                view.findViewById<TextView>(ResourceIds.title).setText(R.string.onboarding_payment)
                view.findViewById<TextView>(ResourceIds.description).setText(R.string.onboarding_payment_description)
                view.findViewById<ImageView>(ResourceIds.graphicImageView).setImageResource(R.drawable.onboarding_payment)
                view.findViewById<Button>(ResourceIds.login_now_btn).visibility = View.GONE
            }
            3 -> {
                view.findViewById<TextView>(ResourceIds.title).setText(R.string.onboarding_get_started)
                view.findViewById<TextView>(ResourceIds.description).setText(R.string.onboarding_get_started_description)
                view.findViewById<ImageView>(ResourceIds.graphicImageView).setImageResource(R.drawable.onboarding_phone)
                view.findViewById<Button>(ResourceIds.login_now_btn).visibility = View.GONE
                // Page 3 is the only page that explicitly shows the start button.
                view.findViewById<Button>(ResourceIds.start_using_btn).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Casts the host to IntroActivity, so this fragment works only inside that activity; any other
     * host throws ClassCastException on tap.
     */
    private fun finishOnboarding() {
        (activity as IntroActivity).openAppRegistration()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defaults to 0 when there are no arguments. getInt also returns 0 for a missing key, so
        // both cases show the welcome page.
        pageNumber = arguments?.getInt("page_number") ?: 0
        val view = inflater.inflate(R.layout.fragment_intro, container, false)
        bindViews(view)
        return view
    }
}
