/*
 * Backs a list that shows the outcome of a search for one zone code. startSearch sets the target
 * code and marks the search as running, and setZoneResult then supplies the zone found for that
 * code. notifyDataSetChanged rebuilds the rows from that state and from the noInternet flag. The
 * result is either one info row (no internet, searching or failed) or a single zone row. Distances
 * come from the last location given and are refreshed on every rebuild.
 */
package se.tortenix.smspark.view.zonelist

import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.util.location.LocationUtils
import se.tortenix.smspark.view.ZoneSelectionListener

class ZoneAdapter(private val context: Context,
                  private val resolver: LocationGate,
                  private val choiceListener: ZoneSelectionListener) : BaseAdapter() {

    /**
     * A null value means no result has arrived yet, and an empty list means the search finished
     * without finding a zone.
     */
    private var zones: MutableList<Zone>? = null
    private var location: Location? = null
    private var noInternet = false

    private val items = mutableListOf<ListRowItem>()

    /**
     * Only ZoneItem rows get a distance, and a null location is passed on unchanged.
     */
    private fun updateDistances() {
        items
            .filterIsInstance<ZoneItem>()
            .forEach { it.setDistance(LocationUtils.describeDistance(location, it.zone, context)) }
    }

    override fun getItem(position: Int): ListRowItem {
        return items[position]
    }

    /**
     * Results for other codes are dropped: after startSearch(123), a call to setZoneResult(45, z)
     * changes nothing. A null zone becomes an empty list, which shows SEARCH_FAILED.
     */
    fun setZoneResult(zoneCode: Int, zone: Zone?) {

        if (targetZoneCode != zoneCode) {
            return
        }

        zones = if (zone != null) mutableListOf(zone) else mutableListOf()
        searchInProgress = false

        notifyDataSetChanged()
    }

    /**
     * The list is rebuilt only when the flag actually changes.
     */
    fun setNoInternet(noInternet: Boolean) {
        if (noInternet != this.noInternet) {
            this.noInternet = noInternet
            notifyDataSetChanged()
        }
    }

    private var searchInProgress: Boolean = false
    /**
     * -1 means no search has started, and notifyDataSetChanged then leaves the list empty.
     */
    private var targetZoneCode: Int = -1

    fun startSearch(zoneCode: Int) {
        targetZoneCode = zoneCode
        zones = null
        searchInProgress = true
        notifyDataSetChanged()
    }

    /**
     * This updates the existing ZoneItems without notifying, so visible rows change only when they
     * are bound again.
     */
    fun setLocation(location: Location) {
        this.location = location
        updateDistances()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * This must stay equal to the number of TYPE constants, which run from 0 to 4.
     */
    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return when (item) {
            is ZoneItem -> TYPE_ZONE
            is ZoneGroupItem -> TYPE_SECTION
            is HeaderItem -> TYPE_EMPTY
            is InfoItem -> TYPE_INFO
            is MapItem -> TYPE_MAP

            else -> super.getItemViewType(position)
        }
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val item = getItem(position)

        if (item is ZoneItem) {
            // The divider is hidden on the last row only.
            item.setDividerVisible(position != count - 1)
        }

        // Null is passed instead of the recycled view, so every row is inflated anew.
        return item.bindView(null, context, parent)
    }

    override fun notifyDataSetChanged() {

        items.clear()

        // With no internet, only the NO_INTERNET row appears, because the block below requires
        // !noInternet.
        if (targetZoneCode != -1 && noInternet) {
            items.add(InfoItem(InfoItem.InfoState.NO_INTERNET, resolver))
        }

        if (targetZoneCode != -1 && !noInternet) {
            val allZones = zones
            // Only the first zone is shown, and the early return still updates distances and
            // notifies.
            if (allZones != null && allZones.isNotEmpty()) {   // we have the zone for a specific zonenr

                items.add(ZoneItem(allZones[0], ZoneItem.ZoneType.SEARCH, ZoneSelectionMethod.ZONE_SEARCH, choiceListener))

                updateDistances()
                // super must be called, or the list view is never told to redraw.
                super.notifyDataSetChanged()
                return
            }

            // zone was not found. display searchprogress or failure
            if (searchInProgress) {
                // This row shows between startSearch and the matching setZoneResult, after which a
                // missing zone gives SEARCH_FAILED.
                items.add(InfoItem(InfoItem.InfoState.SEARCH_IN_PROGRESS, resolver).withZoneNumber(targetZoneCode))
            } else {
                items.add(InfoItem(InfoItem.InfoState.SEARCH_FAILED, resolver).withZoneNumber(targetZoneCode))
            }
        }

        updateDistances()
        super.notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_EMPTY = 0
        private const val TYPE_ZONE = 1
        private const val TYPE_INFO = 2
        private const val TYPE_MAP = 3
        private const val TYPE_SECTION = 4
    }
}
