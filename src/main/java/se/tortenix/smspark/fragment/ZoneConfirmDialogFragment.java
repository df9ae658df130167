/*
 * Shows one zone's details in an alert dialog and reports the user's choice of it. newInstance
 * stores the zone in the arguments, onAttach picks the listener from the target fragment or the
 * host, and onCreateDialog builds a ZoneInfoView with the rates always open under a title of the
 * zone code. Choose hands the zone to the listener and dismisses. Cancelling with back or a tap
 * outside logs an analytics event instead.
 */
package se.tortenix.smspark.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.zone.ZoneDisplay;
import se.tortenix.smspark.view.ZoneInfoView;

public class ZoneConfirmDialogFragment extends DialogFragment {

    /**
     * Receives the zone when Choose is tapped. No other path in this class calls it.
     */
    private ZoneConfirmListener listener;

    /**
     * Both are looked up through Koin when the fragment is constructed.
     */
    private AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
    private AnalyticsEvents analyticsEvents = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();

    /**
     * Fragment with dialog that shows information about a zone.
     *
     * @return A new instance of a ZoneConfirmDialogFragment.
     */
    public static ZoneConfirmDialogFragment newInstance(Zone selectedZone) {
        ZoneConfirmDialogFragment fragment = new ZoneConfirmDialogFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreateDialog.
        args.putParcelable("arg_zone", selectedZone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Expects the zone stored by newInstance under the same key. Its zone code is read below.
        final Zone zone = getArguments().getParcelable("arg_zone");

        ZoneInfoView infoView = new ZoneInfoView(getContext());
        // getDimension returns pixels as a float and the cast truncates, so 24.75 px becomes 24.
        int padding = (int) getContext().getResources().getDimension(R.dimen.padding_large);
        // The bottom padding is zero, so no extra gap is left between the info and the dialog's
        // buttons.
        infoView.setPadding(padding, padding, padding, 0);
        // The expand button is still visible at this point, so the rates follow the stored
        // preference until the next line forces them open.
        infoView.bindZoneInfo(new ZoneDisplay(zone));
        // Hiding the button also shows the rates, so the dialog always shows them whatever the
        // user last chose elsewhere.
        infoView.hideExpandButton();

        // Joined by concatenation, so the word and the code are separated by exactly one space in
        // every language.
        String title = getString(R.string.zone) + " " + zone.getZoneCode();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(infoView);
        // Choosing dismisses without cancelling, so onCancel does not run and no back event is
        // logged for a choice.
        builder.setPositiveButton(R.string.choose_zone, (dialog, which) -> {
            // listener is assigned in onAttach, so it is set before any button can be clicked.
            listener.onZoneChosen(zone);
            dismiss();
        });
        // A null listener makes Close only dismiss. Button dismissals do not go through onCancel,
        // so no cancel event is logged for them.
        builder.setNeutralButton(R.string.close, null);
        return builder.create();
    }

    // User actively dismissed the dialog, not by choosing zone
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for a back press or a tap outside, which cancel the dialog, and logs one event per
        // cancel.
        analytics.logEvent(analyticsEvents.selectZoneZoneDetailsBackTapped());
    }

    // User dismissed the dialog, either by cancelling or choosing zone
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Target fragment (if not null) takes precedence over context
        Fragment targetFragment = getTargetFragment();
        // A target fragment is checked before the context. If neither implements the listener,
        // attaching fails before the dialog is shown.
        if (targetFragment instanceof ZoneConfirmListener)
            listener = (ZoneConfirmListener) targetFragment;
        else if (context instanceof ZoneConfirmListener)
            listener = (ZoneConfirmListener) context;
        else
            throw new RuntimeException("parent context does not implement ZoneConfirmListener");
    }

    public interface ZoneConfirmListener {
        void onZoneChosen(Zone zone);
    }
}
