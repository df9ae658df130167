/*
 * Confirmation dialog for stopping a repeating parking. The Parking passed to newInstance is
 * stored as a parcelable argument; onCreateDialog reads it back, shows its end time in bold
 * between two fixed phrases, and on OK posts a SelectedParkingEvent with that parking on the
 * shared Otto bus. What happens next is up to the bus subscribers.
 * TerminateDialogFragment.forParking picks this dialog for repeating parkings.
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
import se.tortenix.smspark.event.SelectedParkingEvent;
import se.tortenix.smspark.util.DateTimeUtils;
import se.tortenix.smspark.util.SpannableUtils;

public class RepeatingTerminateDialogFragment extends DialogFragment {

	public RepeatingTerminateDialogFragment() {
		AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
	}

	private SpannableStringBuilder buildMessage(Parking request) {
		// The span covers only the formatted end time, giving prefix, bold end time, suffix;
		// EXCLUSIVE_EXCLUSIVE keeps the bold from spreading into the suffix appended after it.
		StyleSpan boldTextSpan = new StyleSpan(Typeface.BOLD);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getString(R.string.will_terminate_repeating_pretime));
		SpannableUtils.appendSpan(builder, DateTimeUtils.INSTANCE.formatDateTimeAt(request.getEndtime()), boldTextSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(getString(R.string.will_terminate_repeating_posttime));
		return builder;
	}

	public static RepeatingTerminateDialogFragment newInstance(Parking request) {

		Bundle args = new Bundle();
		RepeatingTerminateDialogFragment modal = new RepeatingTerminateDialogFragment();
		// Stored as a parcelable argument so onCreateDialog can rebuild the dialog after the
		// fragment is recreated.
		args.putParcelable("arg_parking", request);
		modal.setArguments(args);
		return modal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Parking request = getArguments().getParcelable("arg_parking");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The title is a custom inflated view so it can be coloured with the red colour resource.
		TextView title = (TextView) inflater.inflate(R.layout.started_dialog_title, null);
		title.setText(R.string.terminate_repeating_confirmation_title);
		title.setTextColor(getResources().getColor(R.color.sms_park_red));

		TextView content = (TextView) inflater.inflate(R.layout.dialog_content, null);
		content.setText(buildMessage(request));

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setCustomTitle(title);
		dialog.setView(content);
		// OK only posts the event; the AlertDialog closes itself after any button press.
		dialog.setPositiveButton(R.string.ok, (di, i) -> {
			BusProvider.getBus().post(new SelectedParkingEvent(request));
		});
		dialog.setNegativeButton(R.string.cancel, (di, i) -> {
			di.dismiss();
		});

		return dialog.create();
	}
}
