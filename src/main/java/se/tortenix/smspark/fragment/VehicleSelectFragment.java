/*
 * Shows a dialog listing the user's vehicles, followed by a final row for adding a new vehicle,
 * and reports the choice to the host activity. onCreateDialog builds an empty adapter. onResume,
 * which runs after it, loads the vehicles and passes them to setVehicles, which sorts them and
 * refreshes the list. Tapping a vehicle row logs an analytics event and calls onVehicleSelected
 * with the request code from the arguments. The last row logs a different event and calls
 * onAddVehicleSelected.
 */
package se.tortenix.smspark.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.trello.rxlifecycle3.components.support.RxDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.network.error.NetworkErrorHandler;
import se.tortenix.smspark.manager.vehiclemanager.CombinedVehicleManager;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.SourceType;
import se.tortenix.smspark.util.VehicleIcons;

public class VehicleSelectFragment extends RxDialogFragment {

	/**
	 * Callbacks to the host. onAttach refuses any context that does not implement this interface.
	 */
	public interface VehicleSelectListener {
		void onVehicleSelected(int requestCode, Vehicle vehicle);
		void onAddVehicleSelected();
	}

	/**
	 * requestCode is handed back unchanged in onVehicleSelected. dialogTitleResId is a string
	 * resource used as the title.
	 */
	public static VehicleSelectFragment newInstance(int requestCode, int dialogTitleResId) {
		VehicleSelectFragment fragment = new VehicleSelectFragment();
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putInt("title", dialogTitleResId);
		fragment.setArguments(args);
		return fragment;
	}

	private class VehicleAdapter extends BaseAdapter {

		/**
		 * Starts empty; setVehicles swaps in the caller's list rather than copying it.
		 */
		protected List<Vehicle> vehicles = new ArrayList<>();

		@Override
		public Vehicle getItem(int i) {
		 return vehicles.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, which matches hasStableIds returning false.
			return 0;
		}

		// one extra row for adding a new vehicle
		@Override
		public int getCount() {
			// For example, with 3 vehicles this returns 4: positions 0 to 2 are vehicles and 3 is
			// the add row.
			return vehicles.size() + 1;
		}

		@Override
		public boolean hasStableIds() {
		 return false;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// convertView is ignored, so a fresh row is inflated on every call.
			View v;

			if (i < vehicles.size()) {
				v = getActivity().getLayoutInflater().inflate(R.layout.listitem_car, null);
				Vehicle vehicle = vehicles.get(i);

				// show registration number
				TextView regnumText = v.findViewById(R.id.regnumText);
				regnumText.setText(vehicle.getRegnum());

				// show nickname
				TextView nicknameText = v.findViewById(R.id.nicknameText);
				nicknameText.setText(vehicle.getNickname());
				// The nickname line is hidden when the nickname is null or empty.
				nicknameText.setVisibility(TextUtils.isEmpty(vehicle.getNickname()) ? View.GONE : View.VISIBLE);

				// show specific car icon
				ImageView iconView = v.findViewById(R.id.carIcon);
				new VehicleIcons(getContext()).setVehicleImage(iconView, vehicle);

				// hide edit button
				v.findViewById(R.id.editButton).setVisibility(View.GONE);
			} else {
				v = getActivity().getLayoutInflater().inflate(R.layout.listitem_new_car, null);
			}

			return v;
		}

		@Override
		public boolean isEmpty() {
			// getCount is always at least 1, so this is never true, even with no vehicles.
			return getCount() == 0;
		}
	}

	/**
	 * Resolved on its first getValue in onResume; the two analytics fields are resolved when the
	 * fragment is constructed.
	 */
	private kotlin.Lazy<CombinedVehicleManager> vehicleManager = KoinJavaComponent.inject(CombinedVehicleManager.class);
	private AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
	private AnalyticsEvents analyticsEvents = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();

	private VehicleAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume. Results are observed on the main thread because setVehicles
		// touches the adapter, and the subscription is bound to the fragment lifecycle.
		vehicleManager.getValue().loadVehicles(SourceType.DEFAULT)
				.observeOn(AndroidSchedulers.mainThread())
				.compose(bindToLifecycle())
				.subscribe(result -> {
					List<Vehicle> vehicles = result.getValue();

					// A null value leaves the currently shown list unchanged.
					if (vehicles != null) {
						setVehicles(vehicles);
					}
				}, new NetworkErrorHandler(getContext()));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the adapter position, so any index equal to or past the vehicle count
				// is the add row.
				if (which < adapter.vehicles.size()) {
					analytics.logEvent(analyticsEvents.selectVehicleSelected());
					((VehicleSelectListener)getActivity()).onVehicleSelected(getArguments().getInt("request_code"), adapter.vehicles.get(which));
				}
				else {
					analytics.logEvent(analyticsEvents.selectVehicleAddTapped());
					((VehicleSelectListener)getActivity()).onAddVehicleSelected();
				}
			}
		};

		// setVehicles writes to this adapter, so no vehicles can be set before this runs.
		adapter = new VehicleAdapter();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The title stored by newInstance is used as a string resource id.
		builder.setTitle(getArguments().getInt("title"));
		builder.setAdapter(adapter, listener);
		// Cancel closes the dialog without calling either listener method.
		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	public void setVehicles(List<Vehicle> vehicles) {
		// Sorts the caller's list in place by regnum and keeps that same list. A null regnum
		// throws. This needs the adapter from onCreateDialog, so it cannot run before the dialog is built.
		Collections.sort(vehicles, (lhs, rhs) -> lhs.getRegnum().compareTo(rhs.getRegnum()));
		adapter.vehicles = vehicles;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context) {
		// Checked before super.onAttach, so a missing interface fails at attach instead of at the casts
		// in onClick.
		if (!(context instanceof VehicleSelectListener)) throw new RuntimeException("Activity must implement VehicleSelectListener");
		super.onAttach(context);
	}
}
