/*
 * Confirmation dialog for stopping a parking: the message puts the parking's registration number
 * and zone code in bold between three fixed phrases, and OK posts a TerminateParkingEvent with
 * that parking on the shared Otto bus. forParking is the entry point that chooses between this
 * dialog and RepeatingTerminateDialogFragment, based on isRepeating. The parking travels as a
 * parcelable argument so onCreateDialog can read it back after the fragment is recreated.
 */
package se.tortenix.smspark.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.BusProvider;
import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.event.TerminateParkingEvent;
import se.tortenix.smspark.util.SpannableUtils;

public class TerminateDialogFragment extends DialogFragment {

	public TerminateDialogFragment() {
		AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
	}

	private SpannableStringBuilder buildMessage(Parking request) {
		StyleSpan boldTextSpan = new StyleSpan(Typeface.BOLD);
		// A second span object is needed because one span instance can only be attached once in a
		// Spannable; reusing it would move the bold from the regnum to the zone code.
		StyleSpan boldTextSpan1 = new StyleSpan(Typeface.BOLD);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getString(R.string.will_terminate_preregnum));
		SpannableUtils.appendSpan(builder, request.getRegnum(), boldTextSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(getString(R.string.will_terminate_postregnum));
		// The zone code is turned into text with String.valueOf, e.g. 4010 becomes "4010", before
		// it is appended in bold.
		SpannableUtils.appendSpan(builder, String.valueOf(request.getZonecode()), boldTextSpan1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(getString(R.string.will_terminate_postzone));
		return builder;
	}

	/**
	 * The stop question that fits the parking: a repeating one only stops renewing.
	 */
	public static DialogFragment forParking(Parking parking) {
		// Callers get a DialogFragment either way, so they can show it without knowing which kind
		// was chosen.
		return parking.isRepeating() ? RepeatingTerminateDialogFragment.newInstance(parking) : newInstance(parking);
	}

	public static TerminateDialogFragment newInstance(Parking request) {

		Bundle args = new Bundle();
		TerminateDialogFragment modal = new TerminateDialogFragment();
		args.putParcelable("arg_parking", request);
		modal.setArguments(args);
		return modal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read back from the argument written by newInstance; a fragment created without it has no
		// parking to describe.
		final Parking request = getArguments().getParcelable("arg_parking");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		TextView title = (TextView) inflater.inflate(R.layout.started_dialog_title, null);
		title.setText(R.string.terminate_confirmation_title);
		title.setTextColor(getResources().getColor(R.color.sms_park_red));

		TextView content = (TextView) inflater.inflate(R.layout.dialog_content, null);
		content.setText(buildMessage(request));

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setCustomTitle(title);
		dialog.setView(content);
		// OK only posts the event; subscribers on the bus carry out the stop.
		dialog.setPositiveButton(R.string.ok, (di, i) -> {
			BusProvider.getBus().post(new TerminateParkingEvent(request));
		});
		dialog.setNegativeButton(R.string.cancel, (di, i) -> {
			di.dismiss();
		});

		return dialog.create();
	}
}
