/*
 * Confirmation dialog for switching to a new registration number: it shows the new number and a
 * note, built from the string resource, that the old number will become invalid, both read from
 * the arguments written by newInstance. onAttach rejects any activity that does not implement
 * RegnumConfirmListener, and that check is what lets the positive button cast the activity and
 * hand it the confirmed number. Cancel only closes the dialog.
 */
package se.tortenix.smspark.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.tortenix.smspark.R;

public class RegnumConfirmDialogFragment extends DialogFragment {

	/**
	 * Implemented by the hosting activity; called with the confirmed number when the user
	 * confirms.
	 */
	public interface RegnumConfirmListener {
		void onRegnumConfirmed(String regnum);
	}

	/**
	 * Values go into the arguments Bundle so they are still there when the system recreates the
	 * fragment.
	 */
	public static RegnumConfirmDialogFragment newInstance(int requestCode, String confirmedRegnum, String oldRegnum) {
		RegnumConfirmDialogFragment f = new RegnumConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putString("confirmed_regnum", confirmedRegnum);
		args.putString("old_regnum", oldRegnum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int value) {
				((RegnumConfirmListener) getActivity())
						.onRegnumConfirmed(getArguments().getString("confirmed_regnum"));
			}
		};

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog hosts it through setView.
		View layout = inflater.inflate(R.layout.dialog_confirm_regnum, null);
		((TextView) layout.findViewById(R.id.text_new_regnum)).setText(getArguments().getString("confirmed_regnum"));
		((TextView) layout.findViewById(R.id.text_old_regnum)).setText(getResources().getString(R.string.x_will_be_invalid, getArguments().getString("old_regnum")));

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.confirm_switch_title);
		dialog.setView(layout);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.confirm, positiveListener);

		return dialog.create();
	}

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof RegnumConfirmListener)) {
			// Thrown before super.onAttach, so a dialog in the wrong activity fails as soon as it
			// is attached, not later on confirm.
			throw new RuntimeException("Activity must implement RegnumConfirmListener");
		}
		super.onAttach(activity);
	}

}
