/*
 * Registration form screen: the user enters a phone number with a country chosen in a code picker,
 * plus either a numeric personal number or an email address, accepts the terms, and taps done or
 * presses enter in the phone field. submitForm turns the number into E.164 form with
 * libphonenumber and checks the second field according to its current input type. It then either
 * posts an AppRegCreateRequestEvent, disabling the done button and showing the progress layout, or
 * logs a registration failure and shows an error. The answer arrives through the Otto subscribers:
 * onApiErrorEvent re-enables the button and onAppRegCreated clears the form. The mode button
 * starts a transition whose end callback flips the input mode, and a separate field stores and
 * applies a debug base URL.
 */
package se.tortenix.smspark.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;

import com.squareup.otto.Subscribe;

import com.hbb20.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.SmsParkApplication;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.analytics.RegistrationError;
import se.tortenix.smspark.analytics.RegistrationScreenName;
import se.tortenix.smspark.event.ApiErrorEvent;
import se.tortenix.smspark.event.payloads.AppRegCreateRequestEvent;
import se.tortenix.smspark.event.payloads.AppRegistrationPayload;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.KeyboardUtils;
import se.tortenix.smspark.util.ViewUtils;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;
import se.tortenix.smspark.util.browser.WebBrowser;
import se.tortenix.smspark.view.FloatLabelLayout;

public class AppRegCreateFragment extends ParallaxHeaderFragment implements View.OnClickListener, TextView.OnEditorActionListener, Transition.TransitionListener {

	private static final String TAG = AppRegCreateFragment.class.getSimpleName();
	private LinearLayout llMainContainer;
	private EditText phoneNumberEditText;
	private EditText socialSecurityNumberEditText;
	private Button doneButton;
	private CheckBox termsCheckBox;
	private PhoneNumberUtil phoneNumberUtil;
	private View progressLayout;
	private Button btnNonSwedishCitizen;
	private RelativeLayout rlUserId;
	private View socsecHintButton;
	private FloatLabelLayout socsecFloatLabel;
	private CountryCodePicker countryCodePicker;
	private View rootView;

	/**
	 * Resolved lazily through Koin, so the browser helper is only created when the terms text is
	 * first tapped.
	 */
	Lazy<WebBrowser> customTabsHelper = KoinJavaComponent.inject(WebBrowser.class);
	/**
	 * Country code as last reported by the picker's change listener; seeded in onCreateView and
	 * sent with the request and the submit analytics event, while submitForm parses with the
	 * picker's live selection.
	 */
	private String countryNameCode = "";
	/**
	 * Resolved eagerly when the fragment is constructed, unlike customTabsHelper.
	 */
	private AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
	private AnalyticsEvents eventFactory = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();

	/**
	 * Handles forms submission and verifies the user inputs.
	 */
	private void submitForm() {

		String socialSecurityNumber = "";
		String email = "";
		// Only an input type of exactly TYPE_CLASS_NUMBER counts as personal number mode; any
		// other type, including the email type set by updateInputMode, is treated as email mode.
		boolean socialNumber = socialSecurityNumberEditText.getInputType() == InputType.TYPE_CLASS_NUMBER;
		boolean isEmail = false;

		// get phone number
		String phoneNumber = phoneNumberEditText.getText().toString();
		boolean phoneIsValid = false;

		// When getActivity() returns null the number is never checked, so phoneIsValid stays false and the
		// form is rejected.
		if (getActivity() != null) {
			// The picker's code with a plus is put in front of the typed digits, e.g. "+46" and
			// "701234567" give "+46701234567"; the region code is also given to parse as its
			// default region.
			phoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneNumber;
			// Created on first use and kept in the field, so the phone metadata is loaded once per
			// fragment instance.
			if (phoneNumberUtil == null) {
				phoneNumberUtil = PhoneNumberUtil.createInstance(getActivity());
			}
			try {
				Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, countryCodePicker.getSelectedCountryNameCode());
				// Both checks must pass; the local number is then replaced by its E.164 form,
				// which is the value that gets posted.
				if (phoneNumberUtil.isPossibleNumber(phone) && phoneNumberUtil.isValidNumber(phone)) {
					phoneNumber = phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
					phoneIsValid = true;
				}
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}

		// get security number or email
		if (socialNumber) {
			socialSecurityNumber = socialSecurityNumberEditText.getText().toString();
		} else {
			isEmail = isValidEmail(socialSecurityNumberEditText.getText());
			if (isEmail) {
				email = socialSecurityNumberEditText.getText().toString();
			}
		}

		// ensure proper input
		if (hasValidInput(phoneNumber, socialSecurityNumber, email) && phoneIsValid) {
			if (termsCheckBox.isChecked()) {
				// The button stays disabled until onApiErrorEvent re-enables it; the progress
				// layout is hidden again by either subscriber or by onResume.
				doneButton.setEnabled(false);
				progressLayout.setVisibility(View.VISIBLE);
				postEvent(new AppRegCreateRequestEvent(phoneNumber, socialSecurityNumber, email, countryNameCode));
			} else {
				trackEvent(RegistrationError.TermsNotAccepted.INSTANCE);
				showErrorFromResources(R.string.must_accept_terms_title, R.string.must_accept_terms);
			}
		} else if (socialNumber && socialSecurityNumber.isEmpty()) {
			trackEvent(RegistrationError.NoSsnEntered.INSTANCE);
			showErrorFromResources(R.string.empty_input_field_title, R.string.empty_pid_or_number);
		} else if (!socialNumber && !isEmail) {
			if (socialSecurityNumberEditText.getText().toString().isEmpty()) {
				trackEvent(RegistrationError.NoEmailEntered.INSTANCE);
			} else {
				trackEvent(RegistrationError.InvalidEmail.INSTANCE);
			}
			showErrorFromResources(R.string.empty_input_field_title, R.string.empty_email);
		} else if (!phoneIsValid) {
			if (phoneNumberEditText.getText().toString().isEmpty()) {
				trackEvent(RegistrationError.NoPhoneNumberEntered.INSTANCE);
			} else {
				trackEvent(RegistrationError.InvalidPhoneNumber.INSTANCE);
			}
			showErrorFromResources(R.string.empty_input_field_title, R.string.invalid_phone_number);
		} else {
			trackEvent(RegistrationError.UnknownError.INSTANCE);
			showErrorFromResources(R.string.empty_input_field_title, R.string.empty_email_or_number);
		}
	}

	/**
	 * Simple check if data is in order.
	 */
	private boolean hasValidInput(String phoneNumber, String socialSecurityNumber, String email) {
		// && binds tighter than ||, so this reads (phone and personal number) or (phone and
		// email); submitForm fills at most one of the two, and trimming makes whitespace-only
		// values count as empty.
		return !TextUtils.isEmpty(phoneNumber.trim()) && !TextUtils.isEmpty(socialSecurityNumber.trim())
				|| !TextUtils.isEmpty(phoneNumber.trim()) && !TextUtils.isEmpty(email.trim());
	}

	/**
	 * Underline terms
	 */
	private SpannableStringBuilder createTermsText() {
		String termsString = getString(R.string.terms);
		SpannableStringBuilder termsSpannable = new SpannableStringBuilder(termsString);
		// The whole terms string is underlined; INCLUSIVE_INCLUSIVE lets text inserted at either
		// end take the underline too.
		termsSpannable.setSpan(
				new UnderlineSpan(), 0, termsString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return termsSpannable;
	}

	/**
	 * Check for valid email
	 */
	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input is rejected before the platform email pattern is matched against the
		// whole sequence.
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Every failure is reported with the registration screen as its screen name.
	 */
	private void trackEvent(RegistrationError event) {
		analytics.logEvent(eventFactory.loginRegistrationFailure(event, RegistrationScreenName.RegistrationScreen.INSTANCE));
	}

	public static AppRegCreateFragment newInstance() {
		return new AppRegCreateFragment();
	}

	/**
	 * Update views after changing between ssn and email mode
	 */
	private void updateInputMode() {
		// Toggles the mode: from email mode it returns to number mode and shows the help button,
		// otherwise it moves to email mode and hides it. The inner hint is set to the empty string
		// resource while the field has focus and to the mode's label otherwise.
		if (socialSecurityNumberEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
			socsecFloatLabel.setHint(getString(R.string.person_number));
			if (socialSecurityNumberEditText.hasFocus()) {
				socialSecurityNumberEditText.setHint(R.string.empty);
			} else {
				socialSecurityNumberEditText.setHint(R.string.person_number);
			}
			socsecHintButton.setVisibility(View.VISIBLE);
			btnNonSwedishCitizen.setText(R.string.nonswedish_citizen);
			socialSecurityNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			socsecFloatLabel.setHint(getString(R.string.email_hint));
			if (socialSecurityNumberEditText.hasFocus()) {
				socialSecurityNumberEditText.setHint(R.string.empty);
			} else {
				socialSecurityNumberEditText.setHint(R.string.email_hint);
			}
			socsecHintButton.setVisibility(View.GONE);
			btnNonSwedishCitizen.setText(R.string.swedish_citizen);
			socialSecurityNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		// Cleared after the type change so a personal number is not carried into email mode, or an
		// address into number mode.
		socialSecurityNumberEditText.setText("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_appreg_create, container, false);

		llMainContainer = rootView.findViewById(R.id.llMainContainer);
		ImageView ivLogo = rootView.findViewById(R.id.big_actionbar_icon);
		EditText baseUrlEditText = rootView.findViewById(R.id.baseUrlEditText);
		rootView.findViewById(R.id.baseUrlHint);
		Button baseUrlSaveButton = rootView.findViewById(R.id.baseUrlSaveButton);
		// Prefills the debug address field with the stored value.
		baseUrlEditText.setText(SharedAppPreferences.Companion.requireInstance().getDebugUrl());
		// Stored before it is applied: setBaseUrl clears the stored address again when it can't be used,
		// and an empty one goes back to the default.
		baseUrlSaveButton.setOnClickListener(v -> {
			String baseUrl = baseUrlEditText.getText().toString().trim();
			SharedAppPreferences.Companion.requireInstance().setDebugUrl(baseUrl);
			((SmsParkApplication) requireActivity().getApplication()).setBaseUrl(baseUrl.isEmpty() ? null : baseUrl);
		});

		doneButton = rootView.findViewById(R.id.doneButton);
		// The fragment handles clicks for the done button, the help button, the terms text and the
		// mode button; onClick tells them apart by id and treats any id it does not match as done.
		doneButton.setOnClickListener(this);

		rlUserId = rootView.findViewById(R.id.rlUserID);

		// Terms text with links.
		socsecHintButton = rootView.findViewById(R.id.socsec_hint_button);
		socsecHintButton.setOnClickListener(this);
		termsCheckBox = rootView.findViewById(R.id.termsCheckBox);
		TextView termsText = rootView.findViewById(R.id.termsText);
		termsText.setOnClickListener(this);
		termsText.setText(createTermsText());

		socsecFloatLabel = rootView.findViewById(R.id.socsec_floatlabel);
		phoneNumberEditText = rootView.findViewById(R.id.appRegCreatePhoneNumberEditText);
		// Editor actions from this field submit the form; the personal number field is registered
		// as well, but onEditorAction ignores it.
		phoneNumberEditText.setOnEditorActionListener(this);
		countryCodePicker = rootView.findViewById(R.id.CountryPicker);
		countryCodePicker.registerCarrierNumberEditText(phoneNumberEditText);
		// When the device language is Swedish, the picker shows its country names in Swedish.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(new Locale("sv").getLanguage())) {
			countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.SWEDISH);
		}
		// Seeds countryNameCode with the initial selection so the first change event has an old
		// value to report.
		countryNameCode = countryCodePicker.getSelectedCountryNameCode();
		// Each change logs the new and previous code before the field is updated, so the pair
		// always describes one step.
		countryCodePicker.setOnCountryChangeListener(() -> {
			String newCountry = countryCodePicker.getSelectedCountryNameCode();
			String oldCountry = countryNameCode;
			analytics.logEvent(eventFactory.loginCountryCodeChanged(newCountry, oldCountry));
			countryNameCode = newCountry;
		});


		socialSecurityNumberEditText = rootView.findViewById(R.id.appRegCreateSocialSecurityNumberEditText);
		socialSecurityNumberEditText.setOnEditorActionListener(this);
		btnNonSwedishCitizen = rootView.findViewById(R.id.btnNonSwedishCitizen);
		btnNonSwedishCitizen.setOnClickListener(this);

		progressLayout = rootView.findViewById(R.id.progressLayout);

		return rootView;
	}

	@Override
	public void onTransitionResume(Transition transition) {

	}

	@Override
	public void onTransitionCancel(Transition transition) {

	}

	@Override
	public void onTransitionStart(Transition transition) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the progress layout is hidden whenever the screen comes back.
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onTransitionPause(Transition transition) {

	}

	@Override
	public void onTransitionEnd(Transition transition) {
		// Once the row has faded out, the input mode switches and the row comes back.
		// Exceptions from updateInputMode are printed and swallowed so applyTransition still runs.
		try {
			updateInputMode();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		ViewUtils.INSTANCE.applyTransition(rlUserId, llMainContainer);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Logged on every start, so each return to the screen logs a new landing.
		analytics.logEvent(eventFactory.loginRegistrationLanded());
	}

	void showSocialSecurityHelp() {
		// The dialog is only built while an activity is attached; its neutral OK button just
		// closes it.
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Chain together various setter methods to set the dialog characteristics
			builder.setTitle(getResources().getString(R.string.socsec_help_title));
			builder.setMessage(getResources().getString(R.string.socsec_help));
			builder.setNeutralButton(getResources().getString(R.string.ok), null);
			builder.show();
		}
	}

	@Subscribe
	public void onApiErrorEvent(ApiErrorEvent event) {
		// Error path: hides progress, shows the user-facing message, reports it as a server error
		// and re-enables done so the user can try again; the developer message only goes to the
		// debug log.
		progressLayout.setVisibility(View.GONE);
		showErrorDialog(getString(R.string.error_message_title), event.getError().errorMessageUser);
		trackEvent(new RegistrationError.ServerError(event.getError().errorMessageUser));
		Log.d(TAG, event.getError().errorMessageDev);
		doneButton.setEnabled(true);
	}

	@Subscribe
	public void onAppRegCreated(AppRegistrationPayload payload) {
		// Success path clears both fields and unticks the terms box; it does not change the done
		// button.
		progressLayout.setVisibility(View.GONE);
		phoneNumberEditText.setText("");
		socialSecurityNumberEditText.setText("");
		termsCheckBox.setChecked(false);
	}

	@Override
	public void onClick(View v) {
		// The hint button works offline. Every other click requires a network connection, checked
		// only when getContext() is non-null.
		if (v.getId() == R.id.socsec_hint_button) {
			analytics.logEvent(eventFactory.loginSsnInfoTapped());
			showSocialSecurityHelp();
		} else if (getContext() != null && !AppUtils.isNetworkConnected(getContext())) {
			showErrorFromResources(R.string.no_internet_connection_title, R.string.no_internet_connection);
		} else if (v.getId() == R.id.btnNonSwedishCitizen) {

			// Passes this fragment as the transition listener; the mode switch itself happens in
			// onTransitionEnd.
			ViewUtils.INSTANCE.applyTransitionAndVisibility(rlUserId, llMainContainer, new AutoTransition(), this);

		} else if (v.getId() == R.id.termsText) {
			Context context = getContext();
			if (context != null) {
				analytics.logEvent(eventFactory.loginTermsViewed());
				// Opens the fixed terms page through the lazily injected browser helper.
				customTabsHelper.getValue().openUri(context, Uri.parse("https://app.example/villkor"));
			}
		} else {
			// Any id not matched above, in practice the done button, logs the tap with the current
			// country, hides the keyboard and submits.
			analytics.logEvent(eventFactory.loginRegistrationSubmitTapped(countryNameCode));
			if (getActivity() != null) {
				KeyboardUtils.hideKeyboard(getActivity(), phoneNumberEditText);
			}
			submitForm();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the phone field submits, on search, on done or on an enter key press; false is
		// returned in every case, so the event is never consumed here.
		if (v.getId() == R.id.appRegCreatePhoneNumberEditText) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					(event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				submitForm();
			}
		}
		return false;
	}
}
