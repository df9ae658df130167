/*
 * A list row reporting a zone-list status with a spinner or icon, a title and a description. The
 * statuses are loading, searching for a zone, no location, no internet, a failed search, or
 * nothing nearby. Tapping in the NO_LOCATION state asks the LocationGate to check permission and
 * settings; every other state reports readiness straight to the gate's callback. withZoneNumber
 * supplies the number used in the searching and failed texts and returns the item for chaining.
 */
package se.tortenix.smspark.view.zonelist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.tortenix.smspark.R;

public class InfoItem implements ListRowItem, View.OnClickListener {
    public enum InfoState {FETCHING_NEARBY, SEARCH_IN_PROGRESS, NO_LOCATION, NO_INTERNET, SEARCH_FAILED, NO_NEARBY_ZONES}

    private final InfoState state;
    private final LocationGate controller;

    /**
     * Stays 0 until withZoneNumber is called. Only SEARCH_IN_PROGRESS and SEARCH_FAILED read it.
     */
    private int zoneNumber = 0;

    public InfoItem(InfoState state, LocationGate controller) {
        this.state = state;
        this.controller = controller;
    }


    @Override
    public View bindView(View destination, Context context, ViewGroup parent) {
        // A reused row is cast to RelativeLayout, so it must come from listitem_info. Inflating
        // with attachToRoot false applies the parent's layout params without adding the view.
        RelativeLayout container = destination != null ?
                (RelativeLayout) destination :
                (RelativeLayout) LayoutInflater.from(context).
                        inflate(R.layout.listitem_info, parent, false);

        ImageView infoIcon = container.findViewById(R.id.infoIcon);
        ProgressBar progressBar = container.findViewById(R.id.progressBar);
        TextView infoTitle = container.findViewById(R.id.infoTitle);
        TextView infoDescription = container.findViewById(R.id.infoDescription);

        // Title and description are made visible first because a reused row may still have the
        // description hidden by a loading state. For the same reason, every case sets the spinner
        // and icon visibility explicitly.
        infoTitle.setVisibility(View.VISIBLE);
        infoDescription.setVisibility(View.VISIBLE);

        switch (state) {
            case NO_LOCATION:
                progressBar.setVisibility(View.GONE);
                infoIcon.setVisibility(View.VISIBLE);
                infoIcon.setImageResource(R.drawable.ic_no_location);
                // Removes the grey tint that SEARCH_FAILED and NO_NEARBY_ZONES put on this same
                // icon view when the row is reused.
                infoIcon.clearColorFilter();
                infoTitle.setText(R.string.request_enable_location);
                infoDescription.setText(R.string.click_here_navigation);
                break;
            // Loading states show only the spinner and the title.
            case FETCHING_NEARBY:
                progressBar.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.GONE);
                infoTitle.setText(R.string.fetching_nearby_zones);
                infoDescription.setVisibility(View.GONE);
                break;
            case SEARCH_IN_PROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.GONE);
                infoTitle.setText(context.getString(R.string.fetching_zone_x, zoneNumber));
                infoDescription.setVisibility(View.GONE);
                break;
            case SEARCH_FAILED:
                progressBar.setVisibility(View.GONE);
                infoIcon.setVisibility(View.VISIBLE);
                infoIcon.setImageResource(R.drawable.zone_solid_blue);
                // SRC_IN paints the icon's shape in solid grey.
                infoIcon.setColorFilter(context.getResources().getColor(R.color.grey_default_text), PorterDuff.Mode.SRC_IN);
                infoTitle.setText(context.getString(R.string.zone_x_missing, zoneNumber));
                infoDescription.setText(R.string.try_another_zone);
                break;
            case NO_INTERNET:
                progressBar.setVisibility(View.GONE);
                infoIcon.setVisibility(View.VISIBLE);
                infoIcon.setImageResource(R.drawable.ic_no_wifi);
                infoIcon.clearColorFilter();
                infoTitle.setText(R.string.no_internet);
                infoDescription.setText(R.string.retry_question);
                break;
            case NO_NEARBY_ZONES:
                progressBar.setVisibility(View.GONE);
                infoIcon.setVisibility(View.VISIBLE);
                infoIcon.setImageResource(R.drawable.zone_solid_blue);
                infoIcon.setColorFilter(context.getResources().getColor(R.color.grey_default_text), PorterDuff.Mode.SRC_IN);
                infoTitle.setText(R.string.no_zones_found_nearby);
                infoDescription.setText(R.string.please_enter_zone);
                break;
        }
        // The item itself is the listener, so each bind replaces a reused row's listener with this
        // item's state.
        container.setOnClickListener(this);
        return container;
    }

    public InfoItem withZoneNumber(int zoneNumber) {
        this.zoneNumber = zoneNumber;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Only NO_LOCATION goes through the permission and settings checks. Every other state
        // calls notifyReady directly.
        switch (state) {
            case NO_LOCATION:
                controller.ensureLocationReady();
                break;
            case FETCHING_NEARBY:
            case SEARCH_IN_PROGRESS:
            case SEARCH_FAILED:
            case NO_INTERNET:
            case NO_NEARBY_ZONES:
                controller.notifyReady();
                break;
        }
    }
}
