/*
 * A list row for one zone: its code, its location in bold followed by the city, an icon that
 * differs for zones with EV charging, an optional distance and a divider. Clicking reports the
 * zone and the selection method to the listener. Distance and divider state live in the item and
 * are applied on each bind, so they can be set before or after the view exists.
 */
package se.tortenix.smspark.view.zonelist;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.event.ZoneSelectionMethod;
import se.tortenix.smspark.util.ViewUtils;
import se.tortenix.smspark.view.ZoneSelectionListener;

public class ZoneItem implements ListRowItem {
    public enum ZoneType {NEARBY, RECENT, SEARCH}
    public final Zone zone;
    public final ZoneType type;
    private final ZoneSelectionMethod selectionMethod;
    private final ZoneSelectionListener listener;
    private String distance;
    /**
     * Starts visible. ZoneGroupItem turns it off for the last row in a group.
     */
    private int dividerVisibility = View.VISIBLE;
    private TextView distanceView;
    private View divider;

    public ZoneItem(Zone zone, ZoneType type, ZoneSelectionMethod selectionMethod, ZoneSelectionListener listener) {
        this.zone = zone;
        this.type = type;
        this.selectionMethod = selectionMethod;
        this.listener = listener;
    }

    @Override
    public View bindView(View destination, final Context context, ViewGroup parent) {
        View container = destination != null ?
                destination :
                LayoutInflater.from(context).
                        inflate(R.layout.listitem_zone, parent, false);
        ImageView zoneIcon = container.findViewById(R.id.zoneIcon);
        TextView zoneNumberView = container.findViewById(R.id.zoneCodeTextView);
        TextView zoneNameView = container.findViewById(R.id.zoneNameTextView);
        // Kept so setDistance and setDividerVisible can update the bound view later. Binding again
        // replaces both references.
        distanceView = container.findViewById(R.id.distanceTextView);
        divider = container.findViewById(R.id.divider);
        divider.setVisibility(dividerVisibility);
        setDistance(distance);

        zoneNumberView.setText(String.valueOf(zone.getZoneCode()));
        zoneNumberView.setTag(type);

        SpannableStringBuilder boldText = new SpannableStringBuilder(zone.getLocation() + ", " + zone.getCity());
        // Bold covers only the location part, from 0 to its length, before ", " and the city. For
        // example, "Main St, Town" is bold over "Main St".
        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, zone.getLocation().length(), 0);
        zoneNameView.setText(boldText);

        if (zone.hasEVC()) {
            zoneIcon.setImageResource(R.drawable.zone_electric_solid);
            ViewUtils.INSTANCE.tintIcon(zoneIcon, context, R.color.parking_sign_blue);
        } else {
            zoneIcon.setImageResource(R.drawable.zone_solid_blue);
            // Removes any tint a reused row still carries from an EV zone.
            zoneIcon.clearColorFilter();
        }

        // Each bind sets a new listener for this item's zone, replacing one left from an earlier
        // item on a reused view.
        container.setOnClickListener(clicked -> listener.onZoneSelected(zone, selectionMethod));
        return container;
    }

    public void setDistance(String distance) {
        this.distance = distance;
        if (this.distanceView != null) {
            this.distanceView.setText(distance);
            this.distanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes effect immediately if a view is bound, and on the next bind otherwise.
     */
    void setDividerVisible(boolean visible) {
        dividerVisibility = visible ? View.VISIBLE : View.GONE;
        if (this.divider != null) {
            this.divider.setVisibility(dividerVisibility);
        }
    }
}
