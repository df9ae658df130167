/*
 * Feeds a list view from a flat list of row objects that is rebuilt from the adapter's state on
 * every notifyDataSetChanged call. The setters store zone groups, recent zones, location and the
 * offline and fetching flags, then trigger that rebuild. getView hands rendering to each row's
 * bindView, and getItemViewType maps each row class to a fixed id from 0 to 4 so recycled views
 * match their rows. Distance text is filled in after each rebuild.
 */
package se.tortenix.smspark.view.zonelist;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.api.model.ZoneGroup;
import se.tortenix.smspark.event.ZoneSelectionMethod;
import se.tortenix.smspark.util.location.LocationUtils;
import se.tortenix.smspark.view.ZoneSelectionListener;

public class ZoneListAdapter extends BaseAdapter {

    private final Context context;
    private final LocationGate infoListener;
    private List<ZoneGroup> zoneGroups;
    private List<Zone> recentZones = new ArrayList<>();
    private List<ListRowItem> items = new ArrayList<>();
    private ZoneSelectionListener selectionListener;
    private Location location = null;
    private View.OnClickListener clickListener;
    private boolean offline = false;
    private boolean fetching = false;

    /**
     * Sets each zone row's and group row's distance text from the current location, using the
     * group's displayed zone for groups; map, header and info rows are left untouched.
     */
    private void updateDistances() {
        for (ListRowItem item : items) {
            if (item instanceof ZoneItem) {
                ZoneItem zoneItem = (ZoneItem) item;
                zoneItem.setDistance(LocationUtils.describeDistance(location, zoneItem.zone, context));
            } else if (item instanceof ZoneGroupItem) {
                ZoneGroupItem groupItem = (ZoneGroupItem) item;
                groupItem.setDistance(LocationUtils.describeDistance(location, groupItem.zoneGroup.getDisplayedZone(), context));
            }
        }
    }

    /**
     * All fields must be assigned before the rebuild below, since it reads the context and
     * listeners; the list starts with map, header and an info row before any data arrives.
     */
    public ZoneListAdapter(Context context, Location myLocation, LocationGate infoListener, ZoneSelectionListener selectionListener, View.OnClickListener clickListener) {
        this.context = context;
        this.infoListener = infoListener;
        this.selectionListener = selectionListener;
        this.clickListener = clickListener;
        location = myLocation;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public ListRowItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Rebuilds only when the flag actually changes, so repeated calls with the same value cost
     * nothing; setFetching follows the same rule.
     */
    public void setOffline(boolean offline){
        if(offline != this.offline) {
            this.offline = offline;
            notifyDataSetChanged();
        }
    }

    public void setFetching(boolean fetching) {
        if (this.fetching != fetching) {
            this.fetching = fetching;
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list makes the nearby section show a single info row instead of zones.
     */
    public void setZoneGroups(List<ZoneGroup> zones) {
        this.zoneGroups = zones;
        notifyDataSetChanged();
    }

    /**
     * The rebuild also recreates the map row, so it receives the new location too.
     */
    public void setLocation(Location location) {
        this.location = location;
        updateDistances();
        notifyDataSetChanged();
    }

    /**
     * Must not be null, because the rebuild calls isEmpty on this list.
     */
    public void setRecentZones(List<Zone> zones) {
        recentZones = zones;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every id returned by getItemViewType (0 to 4), since view recycling is
        // grouped by type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        ListRowItem row = items.get(position);

        if (row instanceof ZoneItem) {
            return 1;
        }

        if (row instanceof ZoneGroupItem){
            return 4;
        }

        if (row instanceof HeaderItem) {
            return 0;
        }

        if (row instanceof InfoItem) {
            return 2;
        }

        if (row instanceof MapItem) {
            return 3;
        }

        // Any other row class gets the base adapter's default type 0, which it then shares with
        // headers.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView, when present, was bound by a row of the same view type, so bindView can
        // reuse it.
        return getItem(position).bindView(convertView, context, parent);
    }

    // Rebuilds the row list: map, nearby section (at most 4 groups or an info row), then recent zones.
    @Override
    public void notifyDataSetChanged() {
        // Rows are rebuilt from scratch, so row objects from the previous pass are dropped.
        items.clear();
        MapItem mapItem = new MapItem(location);
        mapItem.setClickListener(clickListener);
        items.add(mapItem);
        items.add(new HeaderItem(context.getString(R.string.nearby_zones_title)));
        if (zoneGroups != null && !zoneGroups.isEmpty()) {

            // Caps the nearby section at four rows; with seven groups, only the first four are
            // shown.
            for (int i = 0; i < Math.min(zoneGroups.size(), 4); ++i) {
                ZoneGroup zoneGroup = zoneGroups.get(i);
                // A group holding exactly one zone is shown as a plain zone row rather than a
                // group row.
                if(zoneGroup.getZones().size()==1){
                    Zone zone = zoneGroup.getDisplayedZone();
                    items.add(new ZoneItem(zone, ZoneItem.ZoneType.NEARBY, ZoneSelectionMethod.NEARBY, selectionListener));
                }else{
                    items.add(new ZoneGroupItem(zoneGroup, ZoneSelectionMethod.NEARBY,selectionListener));
                }
            }
        } else {
            // Missing permission or disabled location gives NO_LOCATION; otherwise offline takes
            // priority over fetching, so with both set the row shows NO_INTERNET.
            if (LocationUtils.hasFineLocationPermission(context) && LocationUtils.isLocationEnabled(context)) {
                if(offline){
                    items.add(new InfoItem(InfoItem.InfoState.NO_INTERNET, infoListener));
                } else {
                    if (fetching) {
                        items.add(new InfoItem(InfoItem.InfoState.FETCHING_NEARBY, infoListener));
                    } else {
                        items.add(new InfoItem(InfoItem.InfoState.NO_NEARBY_ZONES, infoListener));
                    }
                }
            } else {
                items.add(new InfoItem(InfoItem.InfoState.NO_LOCATION, infoListener));
            }
        }
        // The recent header is added only when there is at least one recent zone.
        if (!recentZones.isEmpty()) {
            items.add(new HeaderItem(context.getString(R.string.recent_zones_title)));
            for (Zone recentZone : recentZones) {
                items.add(new ZoneItem(recentZone, ZoneItem.ZoneType.RECENT, ZoneSelectionMethod.RECENT, selectionListener));
            }
        }

        // The new rows are created without distance text, so distances must be set here, before
        // observers redraw.
        updateDistances();
        super.notifyDataSetChanged();
    }
}
