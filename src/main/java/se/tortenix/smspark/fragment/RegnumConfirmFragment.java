/*
 * Shows an alert dialog that names the newly confirmed regnum and states that the old one is now
 * invalid. Both values reach the dialog through the argument bundle written by newInstance and
 * read in onCreateDialog.
 */
package se.tortenix.smspark.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import se.tortenix.smspark.R;

public class RegnumConfirmFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Both regnums go into the argument bundle under the keys that onCreateDialog reads back. Renaming a key
     * on only one side loses that value in the dialog.
     */
    public static RegnumConfirmFragment newInstance(String newRegnum, String oldRegnum) {
        RegnumConfirmFragment f = new RegnumConfirmFragment();

        Bundle args = new Bundle();
        args.putString("confirmed_regnum", newRegnum);
        args.putString("old_regnum", oldRegnum);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog attaches the view through setView.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_regnum, null);

        ((TextView)contentView.findViewById(R.id.text_new_regnum)).setText(getArguments().getString("confirmed_regnum"));

        ((TextView)contentView.findViewById(R.id.text_old_regnum))
                .setText(getResources().getString(R.string.x_is_now_invalid, getArguments().getString("old_regnum")));
        // The frequency section of this shared layout is always hidden in this dialog.
        contentView.findViewById(R.id.frequency_info).setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_regnumber_title);
        builder.setView(contentView);
        // A null listener makes OK only dismiss the dialog, with no callback to the host.
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }

}
