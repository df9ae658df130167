/*
 * Scrolling receipt for a parking, filled by bind from a Parking, an optional Vehicle, a title and
 * server info text. bind first hides the rows the chosen ReceiptPurpose does not use, then runs
 * each update method to fill labels and values from the stored fields, and finally starts a slow
 * automatic scroll. Every update method reads the fields set in bind, so bind must run before any
 * of them. A touch cancels the automatic scroll.
 */
package se.tortenix.smspark.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.DateTimeUtils;
import se.tortenix.smspark.util.SpannableUtils;
import se.tortenix.smspark.util.VehicleIcons;
import se.tortenix.smspark.util.ViewUtils;
import se.tortenix.smspark.view.timepicker.ParkingTimeCalculator;

public class ReceiptView extends ScrollView {
    private TextView serverInfoView;
    private TextView regnrLabel;
    private TextView regnrView;
    private TextView vehicleNickname;

    private TextView zoneLabel;
    private TextView zoneView;

    private TextView stoptimeLabel;
    private TextView stoptimeView;

    private TextView newStoptimeView;
    private TextView newStoptimeLabel;

    private TextView totaltimeLabel;
    private TextView totaltimeView;

    private TextView feeLabel;
    private TextView feeView;

    private TextView companyLabel;
    private TextView companyView;

    private TextView titleView;
    private ImageView vehicleIcon;
    private View roadView;

    private ObjectAnimator scrollAnimator;
    private Parking parking;
    private String serverInfoText;
    private String titleText;
    private Vehicle vehicle;


    /**
     * Code-only construction, with no XML attributes passed on to initViews.
     */
    public ReceiptView(Context context) {
        super(context);
        initViews(context, null);
    }

    /**
     * Selects the rows to hide for each purpose: a new parking has no new stop time or total, a
     * changed stop time has no original stop time or total, and an ended parking keeps only the
     * total time, fee and company rows. Nothing in this class makes these rows visible again.
     */
    private void setPurposeVisibility(ReceiptPurpose purpose) {
        switch (purpose) {
            case NEW_PARKING:
                ViewUtils.INSTANCE.hideViews(newStoptimeLabel, newStoptimeView, totaltimeLabel, totaltimeView);
                break;
            case CHANGED_STOPTIME:
                ViewUtils.INSTANCE.hideViews(stoptimeLabel, stoptimeView, totaltimeLabel, totaltimeView);
                break;
            case END_PARKING:
                ViewUtils.INSTANCE.hideViews(newStoptimeLabel, newStoptimeView,regnrLabel, regnrView,  zoneLabel, zoneView, stoptimeLabel, stoptimeView);
                break;
        }

        // Without a vehicle, the icon, the road graphic and the nickname are hidden whatever the
        // purpose.
        if(vehicle == null) {
            ViewUtils.INSTANCE.hideViews(vehicleIcon, roadView, vehicleNickname);
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.receipt, this);
        serverInfoView = findViewById(R.id.server_info);
        regnrLabel = findViewById(R.id.regnr_label);
        regnrView = findViewById(R.id.regnr);
        vehicleNickname = findViewById(R.id.receiptVehicleNickname);

        zoneLabel = findViewById(R.id.zone_label);
        zoneView = findViewById(R.id.zone);

        stoptimeLabel = findViewById(R.id.stoptime_label);
        stoptimeView = findViewById(R.id.stoptime);

        newStoptimeLabel = findViewById(R.id.new_stoptime_label);
        newStoptimeView = findViewById(R.id.new_stoptime);

        totaltimeLabel = findViewById(R.id.totaltime_label);
        totaltimeView = findViewById(R.id.totaltime);

        companyLabel = findViewById(R.id.company_label);
        companyView = findViewById(R.id.company);

        feeLabel = findViewById(R.id.fee_label);
        titleView = findViewById(R.id.receiptTitle);
        roadView = findViewById(R.id.receiptRoad);
        feeView = findViewById(R.id.fee);
        vehicleIcon = findViewById(R.id.receiptVehicleIcon);
    }

    /**
     * Animates scrollY from its current value to 500 over 10 seconds, after a 1-second delay, so a
     * long receipt slowly reveals its lower rows.
     */
    private void startScrollAnimation() {
        scrollAnimator = ObjectAnimator.ofInt(this, "scrollY", 500);
        scrollAnimator.setDuration(10000);
        scrollAnimator.setStartDelay(1000);
        scrollAnimator.start();
    }


    /**
     * Each update writes only its own views; the rows hidden by purpose are still filled but stay
     * hidden.
     */
    private void updateContent() {
        updateServerInfo();
        updateRegnum();
        updateTitle();
        updateVehicle();
        updateZone();
        updateStoptime();
        updateTotalTime();
        updateFee();
        updateCompany();
    }

    private void updateCompany() {
        if(parking.isCustomerConnection()) {
            companyLabel.setVisibility(VISIBLE);
            companyView.setVisibility(VISIBLE);
            companyView.setText(parking.getCustomerConnectionName());
        } else {
            companyLabel.setVisibility(GONE);
            companyView.setVisibility(GONE);
        }
    }

    /**
     * -1 means no value: a fixed fee takes precedence over an estimated one, and when neither
     * exists the value shows "-" and the label keeps its layout text.
     */
    private void updateFee() {
        if(parking.getFee() != -1) {
            feeLabel.setText(R.string.reciept_fixed_price);
            feeView.setText(getResources().getString(R.string.reciept_formatted_price, parking.getFee()));
        } else if(parking.getEstimatedFee() != -1) {
            feeLabel.setText(R.string.reciept_estimated_price);
            feeView.setText(getResources().getString(R.string.reciept_formatted_price, parking.getEstimatedFee()));
        } else {
            feeView.setText("-");
        }
    }

    private void updateRegnum() {
        regnrView.setText(parking.getRegnum());
    }


    private void updateServerInfo() {
        serverInfoView.setText(serverInfoText);

        if(serverInfoText == null || serverInfoText.isEmpty()) {
            serverInfoView.setVisibility(GONE);
        } else {
            serverInfoView.setVisibility(VISIBLE);
        }
    }

    /**
     * A positive stop time takes precedence over the end time; an end time of 0 or more is used
     * next, labelled as renewing or future. Both stop-time rows get the same text because the
     * purpose decides which one is visible.
     */
    private void updateStoptime() {
        if(parking.getStopTime() > 0) {
            stoptimeLabel.setText(R.string.reciept_expected_stoptime);
            newStoptimeLabel.setText(R.string.reciept_expected_stoptime);
            stoptimeView.setText(DateTimeUtils.INSTANCE.formatDateTimeAt(parking.getStopTime()));
            newStoptimeView.setText(DateTimeUtils.INSTANCE.formatDateTimeAt(parking.getStopTime()));
        } else if(parking.getEndtime() >= 0){
            if(parking.isRepeating()) {
                stoptimeLabel.setText(R.string.reciept_endtime_renewing);
                newStoptimeLabel.setText(R.string.reciept_endtime_renewing);
            } else {
                stoptimeLabel.setText(R.string.reciept_endtime_future);
                newStoptimeLabel.setText(R.string.reciept_endtime_future);
            }
            stoptimeView.setText(DateTimeUtils.INSTANCE.formatDateTimeAt(parking.getEndtime()));
            newStoptimeView.setText(DateTimeUtils.INSTANCE.formatDateTimeAt(parking.getEndtime()));
        } else {
            stoptimeView.setText("-");
            newStoptimeView.setText("-");
        }
    }

    private void updateTitle() {
        titleView.setText(titleText);
    }

    /**
     * Duration is end time minus start time in whatever units Parking uses; it is computed even
     * when the total row is hidden.
     */
    private void updateTotalTime() {
        String total = new ParkingTimeCalculator().formatDuration(parking.getEndtime() - parking.getStarttime(), getContext());
        totaltimeView.setText(total);
    }

    /**
     * The nickname shows only for a vehicle with a non-empty nickname; the icon call is made even
     * when the vehicle is null.
     */
    private void updateVehicle() {
        if(vehicle != null && !TextUtils.isEmpty(vehicle.getNickname())) {
            vehicleNickname.setText(vehicle.getNickname());
            vehicleNickname.setVisibility(VISIBLE);
        } else {
            vehicleNickname.setVisibility(GONE);
        }

        VehicleIcons icons = new VehicleIcons(getContext());
        icons.setVehicleImage(vehicleIcon, vehicle);
    }

    private void updateZone() {
        SpannableStringBuilder title = SpannableUtils.buildParkingTitle(getContext(), parking);
        zoneView.setText(title);
    }

    /**
     * Stores all inputs before setPurposeVisibility and updateContent, which read them from the
     * fields.
     */
    public void bind(String title, Parking parking, Vehicle vehicle, String serverInfo, ReceiptPurpose purpose) {
        this.parking = parking;
        this.serverInfoText = serverInfo;
        this.titleText = title;
        this.vehicle = vehicle;

        setPurposeVisibility(purpose);
        updateContent();
        startScrollAnimation();
    }

    /**
     * Stops the automatic scroll as soon as the user touches the receipt, so it does not pull
     * against manual scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scrollAnimator.cancel();
        return super.onTouchEvent(ev);
    }

    public enum ReceiptPurpose {
        NEW_PARKING, CHANGED_STOPTIME, END_PARKING
    }
}
