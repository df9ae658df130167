/*
 * Shows past parkings as cards in a RecyclerView and opens a parking's details when its card is
 * tapped. The list is replaced through setParkings or clearItems, each diffing the current list
 * against the new one with ParkingDiffCallback so only changed rows are redrawn. Row IDs come from
 * the parking number, which keeps rows matched across updates. A tap logs an analytics event,
 * posts the parking as a sticky ParkingActiveEvent, then starts ParkingDetailsActivity.
 */
package se.tortenix.smspark.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.greenrobot.eventbus.EventBus
import se.tortenix.smspark.ParkingDetailsActivity
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.api.model.Parking
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.ParkingDuration
import se.tortenix.smspark.analytics.TicketAction
import se.tortenix.smspark.event.ParkingActiveEvent
import se.tortenix.smspark.ticket.ParkingTicketItem
import se.tortenix.smspark.util.ParkingFormatter
import se.tortenix.smspark.util.VehicleIcons

class OldParkingAdapter(
    private val analyticManager: AnalyticsManager,
    private val eventFactory: AnalyticsEvents,
    private val myGarageUtil: VehicleIcons
) : RecyclerView.Adapter<OldParkingAdapter.OldParkingViewHolder>() {

    /**
     * Replaced whole, never changed in place; setParkings copies the given list with toList, so
     * later changes to the caller's list do not alter what is shown.
     */
    private var parkingItems: List<ParkingTicketItem> = listOf()

    init {
        // Stable IDs need getItemId to give the same value for the same parking on every call,
        // which the number-based ID below provides.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: OldParkingViewHolder, position: Int) {
        val parking = parkingItems[position]
        holder.bind(parking)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OldParkingViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.cardview_old_parking, parent, false)
        return OldParkingViewHolder(v, myGarageUtil, analyticManager, eventFactory)
    }

    /**
     * Diffs against an empty list, so every current row is reported as removed.
     */
    fun clearItems() {
        val newItems: List<ParkingTicketItem> = listOf()
        val diff = ParkingDiffCallback(parkingItems, newItems)
        val result = DiffUtil.calculateDiff(diff)
        parkingItems = newItems
        result.dispatchUpdatesTo(this)
    }

    fun setParkings(parkings: List<ParkingTicketItem>) {
        val newItems = parkings.toList()
        val diff = ParkingDiffCallback(parkingItems, newItems)
        val result = DiffUtil.calculateDiff(diff)
        // The new list is stored before dispatching, so when RecyclerView reacts to the updates,
        // getItemCount and onBindViewHolder already read the new items.
        parkingItems = newItems
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = parkingItems.size

    /**
     * Derived from the hash of the parking number, so the ID follows the parking, not its
     * position, when rows move.
     */
    override fun getItemId(position: Int): Long = parkingItems[position].parking.number.hashCode().toLong()

    /**
     * Holds one card's views, looked up once at construction, and the parking last bound, which
     * the click handler needs.
     */
    class OldParkingViewHolder(
        itemView: View,
        private val myGarageUtil: VehicleIcons,
        private val analyticManager: AnalyticsManager,
        private val eventFactory: AnalyticsEvents,
    ) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        // Null until bind runs; onClick reads it to know which parking the card shows.
        private var parking: Parking? = null
        private val companyIcon: ImageView = itemView.findViewById(ResourceIds.ivCompanyParkingCardOld)
        private val evcIcon: ImageView = itemView.findViewById(ResourceIds.ivEVCBoltCardOld)
        private val titleView: TextView = itemView.findViewById(ResourceIds.tvTitleCardOld)
        private val extraTitleView: TextView = itemView.findViewById(ResourceIds.tvTitleExtraCardOld)
        private val regView: TextView = itemView.findViewById(ResourceIds.tvRegCardOld)
        private val costView: TextView = itemView.findViewById(ResourceIds.tvCostCardOld)
        private val endTimeView: TextView = itemView.findViewById(ResourceIds.tvEndTimeCardOld)
        private val vehicleIcon: ImageView = itemView.findViewById(ResourceIds.oldParkingVehicleIcon)
        private val cardRoot: CardView = itemView.findViewById(ResourceIds.cardRootOld)


        init {
            cardRoot.setOnClickListener(this)
        }

        private fun trackParkingEvent(parking: Parking) {
            // Long-time parkings are logged as LongTerm and others as ShortTerm; the false
            // argument and the TicketButton action are the same for every tap from this list.
            val parkingType = if(parking.isLongTime) ParkingDuration.LongTerm else ParkingDuration.ShortTerm
            analyticManager.logEvent(
                eventFactory.ticketOverviewTicketTapped(
                    false, parkingType,
                    TicketAction.TicketButton
                )
            )
        }

        private fun openParking(parking: Parking) {
            trackParkingEvent(parking)
            openParkingDetails(parking)
        }

        private fun openParkingDetails(parking: Parking) {
            // Posted sticky before the activity starts, so a subscriber that registers afterwards
            // still receives it; the false flag is passed for every past parking.
            EventBus.getDefault().postSticky(ParkingActiveEvent(parking, false))
            val context = itemView.context
            ContextCompat.startActivity(
                context,
                Intent(context, ParkingDetailsActivity::class.java),
                null
            )
        }

        fun bind(parkingTicketItem: ParkingTicketItem) {
            // Stored for the click handler; the rest of bind reads the same parking through item.
            parking = parkingTicketItem.parking
            val item = parkingTicketItem.parking
            val context = itemView.context

            myGarageUtil.setVehicleImage(vehicleIcon, parkingTicketItem.vehicle)

            // Both icons are set to VISIBLE or GONE on every bind, since a recycled card may still
            // show the previous parking's state.
            companyIcon.visibility = if (item.isCustomerConnection) View.VISIBLE else View.GONE
            evcIcon.visibility = if (item.isEVCParking) View.VISIBLE else View.GONE

            titleView.text = item.location
            extraTitleView.text =
                context.getString(R.string.city_and_zone, item.city, item.zonecode.toString())
            regView.text = item.regnum
            costView.text = ParkingFormatter.formatPrice(item, context)
            endTimeView.text = ParkingFormatter.formatStopDateTime(item)
        }

        override fun onClick(v: View) {
            val parking = parking
            // When the card is tapped before any bind, an IllegalStateException is recorded to
            // Crashlytics and nothing opens.
            if (parking != null) {
                when (v.id) {
                    // Only the card root is registered with this listener, in init.
                    R.id.cardRootOld -> openParking(parking)
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException())
            }
        }
    }

}
