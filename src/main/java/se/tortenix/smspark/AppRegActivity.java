/*
 * Steers a new user through app registration as a stack of fragments in one container: create the
 * account, check a PIN, then confirm a password unless the PIN result already shows a confirmed
 * earlier customer. Fragments report each step over the Otto bus, whose subscriber methods here
 * swap the next fragment in or open the main screen. The bus is registered only between onResume
 * and onPause, so events arrive only while this screen is in the foreground. The reached step is
 * saved both to instance state and to shared preferences so a recreation or a fresh launch resumes
 * at the PIN step instead of restarting.
 */
package se.tortenix.smspark;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.analytics.ContactType;
import se.tortenix.smspark.analytics.IdentifierType;
import se.tortenix.smspark.analytics.PasswordFlowScreen;
import se.tortenix.smspark.event.payloads.AppCheckPayload;
import se.tortenix.smspark.event.payloads.AppConfirmPayload;
import se.tortenix.smspark.event.payloads.AppRegistrationPayload;
import se.tortenix.smspark.fragment.AppRegCreateFragment;
import se.tortenix.smspark.fragment.PasswordConfirmFragment;
import se.tortenix.smspark.fragment.PinCheckFragment;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class AppRegActivity extends AppRegRedirectActivity {

    private com.squareup.otto.Bus bus;
    /**
     * Set just before the main screen is started, so the onPause that follows does not store an
     * unfinished login state over the finished one.
     */
    private boolean navigatingToMain = false;
    private AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
    private AnalyticsEvents analyticsEvents = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();
    /**
     * Tag of the step to resume at; only the create and check tags are ever stored, so the
     * password step resumes as the PIN step.
     */
    private String currentFragmentTag;

    private void showWelcomeBack() {
        final String welcomeBackMessage = getString(R.string.welcome_back_message);
        openMainWithMessage(welcomeBackMessage);
    }

    /**
     * Marks login finished and clears the saved step before starting MainActivity; the clear-task
     * flags drop this screen and its fragment stack, so back cannot return to registration.
     */
    private void openMainWithMessage(String message) {
        navigatingToMain = true;
        SharedAppPreferences.Companion.requireInstance().setLoginFlowFinished(true);
        SharedAppPreferences.Companion.requireInstance().setCurrentLoginState("");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The welcome or confirmation text stays on screen over the main screen.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The bus is fetched lazily on first use and then reused for both register and unregister.
     */
    private com.squareup.otto.Bus getEventBus() {
        if (bus == null) {
            bus = BusProvider.getBus();
        }
        return bus;
    }

    /**
     * A fragment already under this tag is reused and keeps the earlierCustomer value it was built
     * with; the step is pushed on the back stack so back returns to the PIN step.
     */
    private void showConfirmFragment(boolean earlierCustomer) {
        PasswordConfirmFragment passwordFragment = (PasswordConfirmFragment) getSupportFragmentManager()
                .findFragmentByTag("confirm_fragment");
        if (passwordFragment == null) {
            passwordFragment = PasswordConfirmFragment.newInstance(earlierCustomer);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, passwordFragment, "confirm_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Added without a back stack entry, so it stays as the bottom fragment; the add happens only
     * when no fragment with this tag exists, which keeps a restored one from being duplicated.
     */
    private void showCreateFragment() {
        currentFragmentTag =  "create_fragment";
        AppRegCreateFragment createFragment = (AppRegCreateFragment) getSupportFragmentManager()
                .findFragmentByTag("create_fragment");
        if (createFragment == null) {
            createFragment = AppRegCreateFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, createFragment, "create_fragment");
            transaction.commit();
        }
    }

    /**
     * The account type defaults to social security number and switches to email when getUserEmc is
     * non-empty; the same choice feeds both the event and the user property.
     */
    public void trackRegistrationOutcome(PasswordFlowScreen lastPasswordScreen) {
        String accountType = "Social Security Number";
        IdentifierType identifierType = IdentifierType.SocialSecurity.INSTANCE;
        if (!SharedAppPreferences.Companion.requireInstance().getUserEmc().isEmpty()) {
            accountType = "E-Mail: AccountType";
            identifierType = IdentifierType.Email.INSTANCE;
        }

        analytics.logEvent(analyticsEvents.loginSuccess(identifierType,  lastPasswordScreen));
        analytics.setUserProperty("Account Type", accountType);
    }

    /**
     * A non-empty email always wins. Every other case, including both null or empty, gives
     * SocialSecurityNumber.
     */
    ContactType resolveLoginMethod(String socialSecurityNumber, String email) {
        if (email != null && email.length() > 0) {
            return ContactType.Email.INSTANCE;
        }
        if (socialSecurityNumber != null && socialSecurityNumber.length() > 0) {
            return ContactType.SocialSecurityNumber.INSTANCE;
        }
        return ContactType.SocialSecurityNumber.INSTANCE;
    }

    @com.squareup.otto.Subscribe
    public void onAppRegCheck(AppCheckPayload appCheckPayload) {
        final Boolean confirmed = appCheckPayload.getAppCheck().confirmed;
        final Boolean earlierCustomer = appCheckPayload.getAppCheck().earlierCustomer;

        analytics.logEvent(analyticsEvents.loginPinSuccess(confirmed, earlierCustomer));

        // Both values are unboxed here, so a null in either throws; only true and true skips the
        // password step.
        if (confirmed && earlierCustomer) {
            trackRegistrationOutcome(PasswordFlowScreen.PinScreen.INSTANCE);
            showWelcomeBack();
        } else {
            showConfirmFragment(earlierCustomer);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAppRegConfirmed(AppConfirmPayload appConfirmPayload) {
        // enabled decides whether the outcome is logged from the password screen or the
        // new-password screen; either way the main screen opens with the server's message.
        if (appConfirmPayload.enabled) {
            trackRegistrationOutcome(PasswordFlowScreen.PasswordScreen.INSTANCE);
        } else {
            trackRegistrationOutcome(PasswordFlowScreen.NewPasswordScreen.INSTANCE);
        }

        openMainWithMessage(appConfirmPayload.appConfirm.message);
    }

    @com.squareup.otto.Subscribe
    public void onAppRegCreated(AppRegistrationPayload registrationPayload) {
        currentFragmentTag = "check_fragment";
        PinCheckFragment pinFragment = (PinCheckFragment) getSupportFragmentManager().findFragmentByTag("check_fragment");
        if (pinFragment == null) {
            pinFragment = PinCheckFragment.newInstance();
        }

        // A null payload comes from onCreate resuming the PIN step, and it skips the analytics
        // event.
        if (registrationPayload != null) {
            analytics.logEvent(analyticsEvents.loginRegistrationSuccess(resolveLoginMethod(registrationPayload.socialSecurityNumber, registrationPayload.email),
                    registrationPayload.countryNameCode));
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, pinFragment, "check_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_reg);
        String currentFragment;
        // A fresh launch resumes from the step stored in preferences by onPause; a recreation uses
        // the tag saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            currentFragment = SharedAppPreferences.Companion.requireInstance().getCurrentLoginState();
        } else {
            currentFragment = savedInstanceState.getString("current_fragment");
        }

        // The create fragment is always placed first, so resuming at the PIN step stacks it on top
        // and back still leads to account creation.
        if (currentFragment!= null && currentFragment.equalsIgnoreCase("check_fragment")) {
            showCreateFragment();
            // A recreation finds the PIN step and its back stack entry already restored.
            if (savedInstanceState == null) {
                onAppRegCreated(null);
            } else {
                currentFragmentTag = "check_fragment";
            }
        } else {
            showCreateFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getEventBus().unregister(this);
        // Leaving for any reason other than the main screen stores the reached step, so the next
        // fresh launch reopens it.
        if (!navigatingToMain) {
            SharedAppPreferences.Companion.requireInstance().setLoginFlowFinished(false);
            SharedAppPreferences.Companion.requireInstance().setCurrentLoginState(currentFragmentTag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getEventBus().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before calling super, so the tag is in the bundle that onCreate reads back.
        outState.putString("current_fragment", currentFragmentTag);
        super.onSaveInstanceState(outState);
    }
}
