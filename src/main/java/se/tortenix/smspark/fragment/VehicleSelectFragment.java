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

import androidx.appcompat.app.d_2;

import com.trello.rxlifecycle3.e.a.b_2;

import io.reactivex.v.c.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.R;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.network.error.NetworkErrorHandler;
import se.tortenix.smspark.manager.vehiclemanager.CombinedVehicleManager;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.SourceType;
import se.tortenix.smspark.util.VehicleIcons;

public class VehicleSelectFragment extends b_2 {

	/**
	 * Callbacks to the host. u0 refuses any context that does not implement this interface.
	 */
	public interface VehicleSelectListener {
		void onVehicleSelected(int requestCode, Vehicle vehicle);
		void onAddVehicleSelected();
	}

	public static VehicleSelectFragment newInstance(int requestCode, int dialogTitleResId) {
		VehicleSelectFragment fragment = new VehicleSelectFragment();
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putInt("title", dialogTitleResId);
		fragment.E1(args);
		return fragment;
	}

	/**
	 * Rows are the vehicles in list order, then one add-vehicle row, so position vehicles.size()
	 * is always the add row.
	 */
	private class VehicleAdapter extends BaseAdapter {

		protected List<Vehicle> vehicles = new ArrayList<>();

		@Override
		public Vehicle getItem(int i) {
		 // Only valid for positions below vehicles.size(). The add-vehicle row has no item and
		 // throws here.
		 return vehicles.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		// one extra row for adding a new vehicle
		@Override
		public int getCount() {
			return vehicles.size() + 1;
		}

		@Override
		public boolean hasStableIds() {
		 return false;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			View v;

			if (i < vehicles.size()) {
				// convertView is ignored, so every row is inflated fresh.
				v = x().getLayoutInflater().inflate(R.layout.listitem_car, null);
				Vehicle vehicle = vehicles.get(i);

				// show registration number
				TextView regnumText = ((TextView) v.findViewById(R.id.regnumText));
				regnumText.setText(vehicle.getRegnum());

				// show nickname
				TextView nicknameText = ((TextView) v.findViewById(R.id.nicknameText));
				nicknameText.setText(vehicle.getNickname());
				// TextUtils.isEmpty treats null as empty, so a missing nickname hides the line
				// too.
				nicknameText.setVisibility(TextUtils.isEmpty(vehicle.getNickname()) ? View.GONE : View.VISIBLE);

				// show specific car icon
				ImageView iconView = (ImageView) v.findViewById(R.id.carIcon);
				new VehicleIcons(H()).setVehicleImage(iconView, vehicle);

				// hide edit button
				v.findViewById(R.id.editButton).setVisibility(View.GONE);
			} else {
				v = x().getLayoutInflater().inflate(R.layout.listitem_new_car, null);
			}

			return v;
		}

		@Override
		public boolean isEmpty() {
			// The add-vehicle row keeps getCount at 1 or more, so this is never true.
			return getCount() == 0;
		}
	}

	/**
	 * Resolved only when getValue() is called in the load, unlike the two fields below.
	 */
	private kotlin.d_2<CombinedVehicleManager> vehicleManager = KoinJavaComponent.c(CombinedVehicleManager.class);
	private AnalyticsManager analytics = KoinJavaComponent.c(AnalyticsManager.class).getValue();
	private AnalyticsEvents analyticsEvents = KoinJavaComponent.c(AnalyticsEvents.class).getValue();

	private VehicleAdapter adapter;

	@Override
	public void S0() {
		super.S0();
		vehicleManager.getValue().loadVehicles2(SourceType.DEFAULT)
				.Z(a_2.a())
				.p(f())
				.j0(result -> {
					List<Vehicle> vehicles = result.getData();

					// A null data list leaves the current rows as they are.
					if (vehicles != null) {
						setVehicles(vehicles);
					}
				}, new NetworkErrorHandler(H()));
	}

	@Override
	public Dialog X1(Bundle savedInstanceState) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row position. Anything at or past vehicles.size() is the
				// add-vehicle row.
				if (which < adapter.vehicles.size()) {
					analytics.logEvent(analyticsEvents.vehicleSelectedEvent());
					((VehicleSelectListener)x()).onVehicleSelected(E().getInt("request_code"), adapter.vehicles.get(which));
				}
				else {
					analytics.logEvent(analyticsEvents.addVehicleSelectedEvent());
					((VehicleSelectListener)x()).onAddVehicleSelected();
				}
			}
		};

		adapter = new VehicleAdapter();

		d_2.a_2 builder = new d_2.a_2(x());
		builder.r(E().getInt("title"));
		builder.c(adapter, listener);
		builder.i(R.string.cancel, null);

		return builder.a();
	}

	public void setVehicles(List<Vehicle> vehicles) {
		// Sorts the caller's list in place by regnum and keeps that same list. A null regnum
		// throws. This needs the adapter from X1, so it cannot run before the dialog is built.
		Collections.sort(vehicles, (lhs, rhs) -> lhs.getRegnum().compareTo(rhs.getRegnum()));
		adapter.vehicles = vehicles;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void u0(Context context) {
		// Checked before super.u0, so a missing interface fails at attach instead of at the casts
		// in onClick.
		if (!(context instanceof VehicleSelectListener)) throw new RuntimeException("Activity must implement VehicleSelectListener");
		super.u0(context);
	}
}
