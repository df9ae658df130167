/*
 * Collects a password on the login flow, in one of two modes chosen by the earlier-customer flag
 * that onCreate reads from the arguments. An earlier customer gets one field that submits from the
 * keyboard Done action, plus a forgot-password link; a new customer gets a second field that must
 * match, and that second field is the one that submits. The done button and the editor listener
 * both go through submitPasswords, which logs analytics, validates the input, shows the progress
 * overlay and posts a CodeFlagPayload holding the password and the flag. The two @Subscribe
 * handlers take the reply and hide the overlay again, and the error handler also shows a dialog.
 */
package se.tortenix.smspark.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.analytics.RegistrationError;
import se.tortenix.smspark.analytics.RegistrationScreenName;
import se.tortenix.smspark.event.ApiErrorEvent;
import se.tortenix.smspark.event.payloads.AppConfirmPayload;
import se.tortenix.smspark.event.payloads.CodeFlagPayload;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.KeyboardUtils;
import se.tortenix.smspark.util.browser.WebBrowser;

/**
 * A {@link Fragment} class to enter new password and repeat it
 */
public class PasswordConfirmFragment extends ParallaxHeaderFragment
		implements View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * Used as the log tag when an API error is logged.
	 */
	private static final String TAG = PasswordConfirmFragment.class.getSimpleName();

	/**
	 * Overlay made visible when a valid submit is posted and hidden again by either bus handler.
	 */
	private FrameLayout progressLayout;

	/**
	 * This is set from the "earlier_customer" argument in onCreate and unboxed in most methods below, so
	 * it must be set before the layout, tracking or submit code runs.
	 */
	private Boolean earlierCustomer;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private View repeatPasswordParent;

	private AnalyticsManager analytics;
	private AnalyticsEvents trackingEvents;

	/**
	 * Held as a Lazy, so the WebBrowser is only resolved when the forgot-password link is tapped
	 * and getValue is called.
	 */
	private Lazy<WebBrowser> browserLauncher;

	/**
	 * Dependencies are resolved from Koin in the constructor, so they exist before any lifecycle
	 * callback uses them; the analytics pair is fetched eagerly with getValue.
	 */
	public PasswordConfirmFragment()
	{
		analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
		trackingEvents = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();
		browserLauncher = KoinJavaComponent.inject(WebBrowser.class);
	}

	@Override
	public void onCreate(Bundle aSavedBundle) {
		super.onCreate(aSavedBundle);

		if(getArguments() != null) {
			// getBoolean returns false when the key is absent from an existing bundle.
			earlierCustomer = getArguments().getBoolean("earlier_customer");
		}
	}

	/**
	 * Used by both the back button and onBackPressed, so both report the same event for each
	 * customer type.
	 */
	private void trackBackAction() {
		if (earlierCustomer) {
			// Analytics Events
			analytics.logEvent(trackingEvents.loginBackPasswordTapped());
		} else {
			// Analytics Events
			analytics.logEvent(trackingEvents.loginBackNewPasswordTapped());
		}
	}

	/**
	 * Called at the start of every submit attempt, before validation, so taps that then fail
	 * validation are counted too.
	 */
	private void trackDoneAction() {
		if (earlierCustomer) {
			// Analytics Events
			analytics.logEvent(trackingEvents.loginConfirmPasswordTapped());
		} else {
			// Analytics Events
			analytics.logEvent(trackingEvents.loginConfirmNewPasswordTapped());
		}
	}

	/**
	 * The key written here must match the one read in onCreate, or the flag falls back to false.
	 */
	public static PasswordConfirmFragment newInstance(boolean earlierCustomer)
	{
		PasswordConfirmFragment confirmFragment = new PasswordConfirmFragment();

		Bundle args = new Bundle();
		args.putBoolean("earlier_customer", earlierCustomer);
		confirmFragment.setArguments(args);
		return confirmFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate a new layout for the resulting view
		View view = inflater.inflate(R.layout.fragment_app_reg_confirm, container, false);

		// The link always gets this listener, even though the new-customer branch below hides it.
		TextView forgotPasswordTV = view.findViewById(R.id.forgotPasswordInstructions);
		forgotPasswordTV.setOnClickListener(this);

		view.findViewById(R.id.doneButton).setOnClickListener(this);
		view.findViewById(R.id.backButton).setOnClickListener(this);
		passwordEdit = view.findViewById(R.id.appRegConfirmEnterPass);
		repeatPasswordEdit = view.findViewById(R.id.appRegConfirmRepeatPass);
		repeatPasswordParent = view.findViewById(R.id.repeat_password_parent);

		progressLayout = view.findViewById(R.id.progressLayout);
		TextView descriptionPrimaryTextView = view.findViewById(R.id.password_description_primary_tv);
		TextView descriptionSecondaryTextView = view.findViewById(R.id.password_description_secondary_tv);

		// Only one field per mode gets the editor listener: the first field for an earlier
		// customer, the repeat field for a new customer.
		if (earlierCustomer) {                // If user is already an existing customer with a password
			passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			passwordEdit.setOnEditorActionListener(this);
		} else {                            // In case user is new and wants to create his/her password

			passwordEdit.setHint(R.string.new_password_hint);

			descriptionPrimaryTextView.setText(getResources().getString(R.string.app_reg_choose_password));
			descriptionSecondaryTextView.setVisibility(View.VISIBLE);

			// Show the second password edit
			repeatPasswordParent.setVisibility(View.VISIBLE);

			forgotPasswordTV.setVisibility(View.GONE);

			repeatPasswordEdit.setOnEditorActionListener(this);
		}

		// Runs after the new-customer branch may have replaced the text, so URLs in the
		// replacement text become links as well.
		Linkify.addLinks(descriptionPrimaryTextView, Linkify.WEB_URLS);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics Events
		if (earlierCustomer) {
			analytics.logEvent(trackingEvents.loginPasswordLanded());
		} else {
			analytics.logEvent(trackingEvents.loginNewPasswordLanded());
		}
	}

	/**
	 * Logs the same back event as the on-screen back button, then returns whatever the parent
	 * decides.
	 */
	@Override public boolean onBackPressed() {
		trackBackAction();
		return super.onBackPressed();
	}

	@Override
	protected void showErrorDialog(String title, String message)
	{
		super.showErrorDialog(title, message);
	}

	/**
	 * The checks run in a fixed order: empty first, then mismatch only for new customers. For
	 * example, a new customer typing "abc" and "abd" hits the mismatch branch, while an earlier
	 * customer typing "abc" posts the request even though the hidden repeat field is empty.
	 */
	public void submitPasswords()
	{
		String password = passwordEdit.getText().toString();
		String repeatPassword = repeatPasswordEdit.getText().toString();

		// Analytics Events
		trackDoneAction();

		// An empty password logs a failure tagged with the screen that matches the customer type,
		// and no request is posted.
		if (password.isEmpty())
		{
			if (earlierCustomer) {
				// Analytics Events
				analytics.logEvent(trackingEvents.loginRegistrationFailure(RegistrationError.NoPasswordEntered.INSTANCE,
						RegistrationScreenName.PasswordScreen.INSTANCE));
			} else {
				// Analytics Events
				analytics.logEvent(trackingEvents.loginRegistrationFailure(RegistrationError.NoPasswordEntered.INSTANCE,
						RegistrationScreenName.NewPasswordScreen.INSTANCE));
			}
			showErrorFromResources(R.string.empty_password_title, R.string.empty_password);
		}
		else if ((!earlierCustomer) && (!password.equals(repeatPassword)))
		{
			// Analytics Events
			analytics.logEvent(trackingEvents.loginRegistrationFailure(RegistrationError.NewPasswordsMismatch.INSTANCE,
					RegistrationScreenName.NewPasswordScreen.INSTANCE));
			showErrorFromResources(R.string.wrong_repeated_password_title, R.string.wrong_repeated_password);
		}
		else
		{
			// The overlay is shown before posting and stays up until one of the subscribe handlers
			// hides it.
			progressLayout.setVisibility(View.VISIBLE);
			// Post an event to register the password
			postEvent(new CodeFlagPayload(password, earlierCustomer));
		}
	}

	@Subscribe
	public void onApiErrorEvent(ApiErrorEvent apiErrorEvent)
	{
		// The user sees only the user-facing message, and the developer message goes to the debug
		// log.
		progressLayout.setVisibility(View.GONE);
		showErrorDialog(getString(R.string.error_message_title), apiErrorEvent.getError().errorMessageUser);
		AppUtils.logDebug(TAG, "API ERROR: " + apiErrorEvent.getError().errorMessageDev);
	}

	@Subscribe
	public void onAppRegConfirmed(AppConfirmPayload appConfirmPayload)
	{
		// On success this only hides the overlay; nothing else is done here.
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		// The connectivity check runs before the switch, so while offline all three buttons show
		// the same dialog, the back button included. The check is skipped entirely when no context
		// is attached.
		if (getContext() != null && !AppUtils.isNetworkConnected(getContext()))
		{
			// Show no connection
			showErrorFromResources(R.string.no_internet_connection_title, R.string.no_internet_connection);
			return;
		}

		switch (v.getId())
		{
			case R.id.doneButton:
				// The keyboard is hidden only when an activity is attached, and the submit runs
				// either way.
				if(getActivity() != null)
					KeyboardUtils.hideKeyboard(getActivity(), passwordEdit);
				// Check if passwords match or not - decide to handle submit password or not
				submitPasswords();
				break;

			case R.id.forgotPasswordInstructions:
			{
				Context context = getContext();
				if (context != null) {
					// Analytics Events
					analytics.logEvent(trackingEvents.loginForgotPasswordTapped());
					// The reset address comes from a string resource and is opened through the
					// injected browser launcher.
					browserLauncher.getValue().openUri(context, Uri.parse(getResources().getString(R.string.reset_password_url)));
				}
				break;
			}

			case R.id.backButton:
				// Analytics Events
				trackBackAction();
				if(getActivity() != null)
					KeyboardUtils.hideKeyboard(getActivity(), passwordEdit);
				getActivity().onBackPressed();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		// Accepts either the IME Done action or a hardware Enter key-down; keyEvent is null for
		// IME actions, so the Enter check guards against that.
		boolean doneAction = actionId == EditorInfo.IME_ACTION_DONE;
		boolean enterKeyPressed = keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;

		// The first field qualifies only for an earlier customer, so Enter in a new customer's
		// first field does not submit.
		boolean enterPassword = (earlierCustomer) && textView.getId() == R.id.appRegConfirmEnterPass;
		boolean repeatPassword = textView.getId() == R.id.appRegConfirmRepeatPass;

		if ((doneAction || enterKeyPressed) && (enterPassword || repeatPassword))
		{
			submitPasswords();
		}

		// Returning false leaves the action unconsumed, so the system's default editor handling
		// still follows.
		return false;
	}
}
