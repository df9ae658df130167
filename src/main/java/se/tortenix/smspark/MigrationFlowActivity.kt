/*
 * Runs a four-step migration flow inside one container: onboarding, phone number confirmation, PIN
 * entry, then review. Each step's fragment reports through MigrationFlowCallbacks, and the
 * activity answers by replacing the container with the next step's fragment. No transaction is
 * added to the back stack, so the fragment manager does not step back through the flow.
 */
package se.tortenix.smspark

import android.os.Bundle
import se.tortenix.smspark.fragment.BaseFragment
import se.tortenix.smspark.fragment.MigrationConfirmNumberFragment
import se.tortenix.smspark.fragment.MigrationOnboardingFragment
import se.tortenix.smspark.fragment.MigrationPinFragment
import se.tortenix.smspark.fragment.MigrationReviewFragment

class MigrationFlowActivity : AppRegRedirectActivity(), MigrationFlowCallbacks {

    override fun onBackPressed() {
        // Fragments are notified before super runs, because super may finish the activity.
        notifyFragmentsOnBack()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.migration_flow_activity)
        // After recreation the fragment manager restores the current step, and showing onboarding
        // again would reset the flow.
        if (savedInstanceState == null) {
            showOnboarding()
        }
    }

    override fun onPinVerified() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, MigrationReviewFragment.newInstance())
            commit()
        }
    }

    override fun onPhoneNumberConfirmed(phoneNumber: String?) {
        supportFragmentManager.beginTransaction().apply {
            // A null phone number is passed on as an empty string.
            replace(R.id.container, MigrationPinFragment.newInstance(phoneNumber.orEmpty()))
            commit()
        }
    }

    override fun onOnboardingFinished() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, MigrationConfirmNumberFragment.create())
            commit()
        }
    }

    private fun notifyFragmentsOnBack() {
        val manager = supportFragmentManager
        // This covers every fragment attached to this manager; those that are not BaseFragment are
        // skipped.
        val fragments = manager.fragments
        fragments
            .filterIsInstance<BaseFragment>()
            .forEach { it.onBackPressed() }
    }

    fun showOnboarding() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, MigrationOnboardingFragment.create())
            commit()
        }
    }
}
