/*
 * A list row for a group of zones at one location. Closed, it shows a label with the displayed
 * zone's location and a description listing every zone code in bold. A click hides those and shows
 * a container, which is filled with one NEARBY ZoneItem per zone on the first click after each
 * bind. Those rows report selection to the same listener. The distance is kept in the item, so it
 * survives rebinding and can be set before or after the view exists.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.api.model.ZoneGroup;
import se.tortenix.smspark.event.ZoneSelectionMethod;
import se.tortenix.smspark.util.SpannableUtils;
import se.tortenix.smspark.view.ZoneSelectionListener;

public class ZoneGroupItem implements ListRowItem {
    public final ZoneGroup zoneGroup;
    private final ZoneSelectionMethod selectionMethod;
    private final ZoneSelectionListener listener;

    private TextView distanceView;
    /**
     * Held so bindView can apply it again. distanceView points at the most recently bound view.
     */
    private String distance;

    public ZoneGroupItem(ZoneGroup zoneGroup, ZoneSelectionMethod selectionMethod, ZoneSelectionListener listener) {
        this.zoneGroup = zoneGroup;
        this.selectionMethod = selectionMethod;
        this.listener = listener;

    }

    @Override
    public View bindView(View destination, final Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final RelativeLayout container = (RelativeLayout) (
                destination == null ?
                        inflater.inflate(R.layout.listitem_zone_group, parent, false) : destination);

        final ImageView icon                = container.findViewById(R.id.groupIcon);
        final TextView label                = container.findViewById(R.id.groupLabel);
        final TextView description          = container.findViewById(R.id.descriptionTextView);
        final LinearLayout zoneContainer    = container.findViewById(R.id.zonesOfGroup);
        distanceView                        = container.findViewById(R.id.distanceTextView);
        // Reapplies the stored distance. With none stored it sets null text and still makes the
        // view visible.
        setDistance(distance);

        label.setText(context.getString(R.string.many_alternatives, zoneGroup.getDisplayedZone().getLocation()));

        // Each code is appended in bold, and ", " goes before every zone except the displayed one,
        // compared by reference. For example, zones 12 and 34 with 12 displayed give the label
        // text followed by "12, 34".
        SpannableStringBuilder sb = new SpannableStringBuilder(context.getString(R.string.zones));
        for (Zone z : zoneGroup.getZones()) {
            if (z != zoneGroup.getDisplayedZone()) SpannableUtils.appendSpan(sb, ", ", null, 0);
            SpannableUtils.appendSpan(sb, String.valueOf(z.getZoneCode()), new StyleSpan(Typeface.BOLD), 0);
        }
        description.setText(sb);

        // A reused view may hold another group's zone rows, or show an opened group; clearing
        // and closing it makes the first click rebuild the rows for this group.
        zoneContainer.removeAllViews();
        zoneContainer.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
        description.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoneContainer.setVisibility(View.VISIBLE);
                if (zoneContainer.getChildCount() == 0) populateZones();
                label.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }

            // Each zone gets a fresh NEARBY ZoneItem bound into the container. The last zone,
            // matched by reference to the list's final element, has its divider hidden after
            // binding.
            private void populateZones() {
                for (Zone z : zoneGroup.getZones()) {
                    ZoneItem zoneItem = new ZoneItem(z, ZoneItem.ZoneType.NEARBY, selectionMethod, listener);
                    View zoneView = zoneItem.bindView(null, context, zoneContainer);
                    zoneContainer.addView(zoneView);
                    if (z == zoneGroup.getZones().get(zoneGroup.getZones().size() -1 )) {
                        zoneItem.setDividerVisible(false);
                    }
                }
            }
        });
        return container;
    }

    /**
     * Stores the text and shows it at once if a view is bound; otherwise it waits for the next
     * bindView.
     */
    public void setDistance (String distance) {
        this.distance = distance;
        if (this.distanceView != null) {
            this.distanceView.setText(distance);
            this.distanceView.setVisibility(View.VISIBLE);
        }
    }
}
