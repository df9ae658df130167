/*
 * Shows a PIN entry field that submits on its own once the text reaches four characters. submitPin
 * posts a TextPayload, records the post time in requestTimes, shows the progress overlay and hides
 * the keyboard. The @Subscribe handlers take the reply: a check payload clears the field and hides
 * the overlay, while an API error clears the field, toggles the keyboard and shows either the
 * inline wrong-PIN error or a dialog. Any edit or tap on the field clears the inline error.
 */
package se.tortenix.smspark.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.analytics.RegistrationError;
import se.tortenix.smspark.analytics.RegistrationScreenName;
import se.tortenix.smspark.event.ApiErrorEvent;
import se.tortenix.smspark.event.payloads.AppCheckPayload;
import se.tortenix.smspark.event.payloads.TextPayload;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.KeyboardUtils;
import se.tortenix.smspark.view.PinEditText;

/**
 * A {@link Fragment} class to display the application pin input layout.
 *
 */
public class PinCheckFragment extends ParallaxHeaderFragment implements View.OnClickListener, TextWatcher
{
	/**
	 * Used as the log tag when an API error is logged.
	 */
	private static final String TAG = PinCheckFragment.class.getSimpleName();

	private FrameLayout progressLayout;
	private PinEditText pinEditText;
	private View wrongPinText;

	private AnalyticsManager analytics;
	private AnalyticsEvents trackingEvents;

	// Keep track of request times
	private Map<TextPayload, Long> requestTimes;

	public PinCheckFragment()
	{
		analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
		trackingEvents = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();
		// Gets one entry per posted payload, with System.nanoTime taken just after the post.
		requestTimes = new HashMap<>();
	}

	/**
	 * Marks the field as in error, shows the hint text, vibrates and plays a shake animation.
	 * Editing or tapping the field undoes the first two.
	 */
	private void showPinError() {
		pinEditText.setDisplayingError(true);
		wrongPinText.setVisibility(View.VISIBLE);
		vibrate();
		pinEditText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_mild));
	}

	public static PinCheckFragment newInstance()
	{
		return new PinCheckFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_app_reg_check, container, false);

		// Get the edit text view for entering an app pin, set it to watch for text changes
		pinEditText = view.findViewById(R.id.pin_edit_text);

		pinEditText.addTextChangedListener(this);

		progressLayout = view.findViewById(R.id.progressLayout);
		wrongPinText = view.findViewById(R.id.wrongPinText);

		ImageButton backButton = view.findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		// The field takes focus and the keyboard is toggled so that typing can start at once.
		pinEditText.requestFocus();
		KeyboardUtils.toggleKeyboard(getContext());

		// INVISIBLE rather than GONE keeps the hint's space in the layout, so clearing the error
		// does not shift the views.
		pinEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinEditText.setDisplayingError(false);
				wrongPinText.setVisibility(View.INVISIBLE);
			}
		});

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Analytics Events
		analytics.logEvent(trackingEvents.loginPinLanded());
	}

	@Override public boolean onBackPressed() {
		// Analytics Events
		analytics.logEvent(trackingEvents.loginBackPinTapped());

		return super.onBackPressed();
	}

	@Override
	protected void showErrorDialog(String title, String message)
	{
		super.showErrorDialog(title, message);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Every edit clears the inline error first, including the clearing done by setText("") in
		// the handlers.
		pinEditText.setDisplayingError(false);
		wrongPinText.setVisibility(View.INVISIBLE);
		int pinLength = s.length();

		// Fires only when the length is exactly 4. For example, typing the fourth digit of "1234"
		// submits, deleting back to "123" does not, and a paste that jumps from 0 to 5 characters
		// does not fire.
		if (pinLength == 4) { // 4 digit passes will automatically submit.
			// Analytics Events
			analytics.logEvent(trackingEvents.loginPinEntered());
			submitPin();
		}
	}

	@Subscribe
	public void onApiErrorEvent(ApiErrorEvent apiErrorEvent)
	{
		// Stop the progress bar
		progressLayout.setVisibility(View.GONE);
		// Reset the pin entry and keyboard
		pinEditText.setText("");
		// The field was cleared just above, and that ran afterTextChanged and hid any error, so
		// the wrong-PIN error has to be shown after this reset.
		if (getContext() != null)
		{
			KeyboardUtils.toggleKeyboard(getContext());
		}

		// Error code 222 means a wrong pin was entered
		if (apiErrorEvent.getError().errorCode == 222) {
			// Analytics Events
			analytics.logEvent(trackingEvents.loginRegistrationFailure(RegistrationError.WrongPinEntered.INSTANCE, RegistrationScreenName.PinScreen.INSTANCE));

			// Show wrong pin error
			showPinError();
		} else {
			// Any other error code gets the generic dialog with the user-facing message.
			showErrorDialog(getString(R.string.error_message_title), apiErrorEvent.getError().errorMessageUser);
		}

		AppUtils.logDebug(TAG, "Api error, message - " + apiErrorEvent.getError().errorMessageDev);
	}

	@Subscribe
	public void onAppRegCheck(AppCheckPayload appCheckPayload)
	{
		// Clearing the field runs afterTextChanged with length 0, so it does not submit again.
		pinEditText.setText("");
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.backButton:
				// Analytics Events
				analytics.logEvent(trackingEvents.loginBackPinTapped());

				getActivity().onBackPressed();
				break;

		}
	}

	private void submitPin()
	{
		String code = pinEditText.getText().toString();

		// An empty code shows a dialog, and no request or timing entry is made.
		if (!TextUtils.isEmpty(code))
		{
			TextPayload textPayload = new TextPayload(code);
			postEvent(textPayload);

			requestTimes.put(textPayload, System.nanoTime());

			progressLayout.setVisibility(View.VISIBLE);

			// The keyboard is hidden while the request is pending and comes back through the error
			// handler.
			if (getContext() != null)
			{
				KeyboardUtils.hideKeyboard(getContext(), pinEditText);
			}

		}
		else
		{
			// Show an error for the user to enter a non-empty pin.
			showErrorFromResources(R.string.error_message_title, R.string.empty_pin);
		}
	}

	/**
	 * Vibrates for 50 ms, and is skipped when detached or when no vibrator service is returned.
	 */
	private void vibrate() {
		if (getContext() != null) {
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(50);
			}
		}
	}
}
