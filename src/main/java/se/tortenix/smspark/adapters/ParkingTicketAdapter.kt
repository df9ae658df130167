/*
 * Renders active and upcoming parking tickets as cards and turns taps on them into analytics
 * events and EventBus messages. setParkings and clearParkings diff the new list against the
 * current one and dispatch granular updates, while stable ids derived from each parking number
 * keep cards matched across updates. Each ParkingTicketViewHolder registers itself once as the
 * click listener for its card and buttons, remembers the Parking from its last bind, and routes
 * clicks by view id. Card and change-time taps post a sticky ParkingActiveEvent and open
 * ParkingDetailsActivity; vehicle changes post ParkingEvent, and terminate posts
 * ParkingLoadedEvent.
 */
package se.tortenix.smspark.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.greenrobot.eventbus.EventBus
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.ParkingDetailsActivity
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.ticket.ParkingTicketItem
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.InputKind
import se.tortenix.smspark.analytics.ParkingDuration
import se.tortenix.smspark.analytics.TicketAction
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ParkingActiveEvent
import se.tortenix.smspark.event.ParkingEvent
import se.tortenix.smspark.event.ParkingLoadedEvent
import se.tortenix.smspark.util.ParkingFormatter
import se.tortenix.smspark.util.DateTimeUtils
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.ViewUtils

class ParkingTicketAdapter(
    private val analyticManager: AnalyticsManager,
    private val eventFactory: AnalyticsEvents,
    private val myGarageUtil: VehicleIcons
) : RecyclerView.Adapter<ParkingTicketAdapter.ParkingTicketViewHolder>() {

    private var parkings = emptyList<ParkingTicketItem>()

    /**
     * Stable ids must be declared before the adapter is attached to a RecyclerView, so this is
     * done at construction; getItemId supplies the ids.
     */
    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ParkingTicketViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ParkingTicketViewHolder(
            itemView = layoutInflater.inflate(R.layout.cardview_active_parking, parent, false),
            myGarageUtil = myGarageUtil,
            analyticManager = analyticManager,
            eventFactory = eventFactory
        )
    }

    override fun getItemCount() = parkings.size

    /**
     * The id is the hash of the parking number widened to Long, so the same parking keeps its id
     * across calls to setParkings even when its position changes.
     */
    override fun getItemId(position: Int) = parkings[position].parking.number.hashCode().toLong()

    fun setParkings(parkings: List<ParkingTicketItem>) {
        // toList takes a snapshot, so later changes to the caller's list do not alter what the
        // adapter holds or what the diff compared.
        val newParkings = parkings.toList()
        // The diff must run against the old list before it is replaced. The list is then swapped
        // before dispatching, so that RecyclerView, when notified, reads counts and binds from the
        // new data.
        val diffResult = DiffUtil.calculateDiff(ParkingDiffCallback(this.parkings, newParkings))
        this.parkings = newParkings
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Follows the same diff-then-swap sequence as setParkings with an empty target, so every
     * current card is reported as removed instead of the whole list being reset.
     */
    fun clearParkings() {
        val newParkings = emptyList<ParkingTicketItem>()
        val diffResult = DiffUtil.calculateDiff(ParkingDiffCallback(this.parkings, newParkings))
        this.parkings = newParkings
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: ParkingTicketViewHolder, position: Int) {
        holder.bind(parkings[position])
    }

    class ParkingTicketViewHolder(
        itemView: View,
        private val myGarageUtil: VehicleIcons,
        private val analyticManager: AnalyticsManager,
        private val eventFactory: AnalyticsEvents
    ) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val parkingVehicleIconView: ImageView =
            itemView.findViewById(ResourceIds.parkingVehicleIcon)
        private val repeatingParkingImage: ImageView =
            itemView.findViewById(ResourceIds.repeatingParkingImage)
        private val companyParkingImage: ImageView =
            itemView.findViewById(ResourceIds.companyParkingText)
        private val evcBoltIcon: ImageView = itemView.findViewById(ResourceIds.eVCBoltIcon)
        private val titleText: TextView = itemView.findViewById(ResourceIds.titleText)
        private val titleExtraText: TextView = itemView.findViewById(ResourceIds.titleExtraText)
        private val extraInfoText: TextView = itemView.findViewById(ResourceIds.extraInfoText)
        private val regnumText: TextView = itemView.findViewById(ResourceIds.regnumText)
        private val startTimeText: TextView = itemView.findViewById(ResourceIds.startTimeText)
        private val startTimeExtraText: TextView =
            itemView.findViewById(ResourceIds.startTimeExtraCardText)
        private val costTitleText: TextView = itemView.findViewById(ResourceIds.costTitleCardText)
        private val costText: TextView = itemView.findViewById(ResourceIds.costCardText)
        private val endTimeTitleText: TextView = itemView.findViewById(ResourceIds.endTimeTitleText)
        private val endTimeText: TextView = itemView.findViewById(ResourceIds.endTimeCardText)
        private val endTimeExtraText: TextView =
            itemView.findViewById(ResourceIds.endTimeExtraCardText)
        private val parkingTypeText: TextView = itemView.findViewById(ResourceIds.parkingTypeText)
        private val parkingVehicleIcon = itemView.findViewById<ImageView>(ResourceIds.parkingVehicleIcon)
        private val changeTimeButton: Button = itemView.findViewById(ResourceIds.changeTimeButton)
        private val terminateButton: Button = itemView.findViewById(ResourceIds.terminateButton)
        private val changeRegButton: Button = itemView.findViewById(ResourceIds.changeRegButton)
        private val changeRegIconButton: ImageButton =
            itemView.findViewById(ResourceIds.changeRegIconButton)
        private val cardRoot: CardView = itemView.findViewById(ResourceIds.cardRoot)

        /**
         * Null until the first bind; onClick relies on it and reports an IllegalStateException to
         * Crashlytics if a click arrives before any bind.
         */
        private var parking: Parking? = null

        /**
         * Listeners are set once per holder, not per bind. onClick reads the current parking
         * field, so rebinding only needs to update that field.
         */
        init {
            changeTimeButton.setOnClickListener(this)
            terminateButton.setOnClickListener(this)
            changeRegButton.setOnClickListener(this)
            changeRegIconButton.setOnClickListener(this)
            cardRoot.setOnClickListener(this)
        }

        private fun postParkingSelected(parking: Parking) {
            EventBus.getDefault().post(ParkingEvent(parking))
        }

        /**
         * Shared by card taps and the change-time button; fromChangeTimeButton only selects the
         * tap source, and parkingActive is always sent as true.
         */
        private fun trackTimeChange(parking: Parking, fromChangeTimeButton: Boolean) {
            val ticketAction = if (fromChangeTimeButton) {
                TicketAction.ChangeTimeButton
            } else {
                TicketAction.TicketButton
            }
            // Long-time parkings are reported as LongTerm and all others as ShortTerm.
            val longTimeParking = parking.isLongTime
            val parkingDuration = if (longTimeParking) {
                ParkingDuration.LongTerm
            } else {
                ParkingDuration.ShortTerm
            }
            val event = eventFactory.ticketOverviewTicketTapped(
                parkingActive = true,
                ticketType = parkingDuration,
                ticketTapSource = ticketAction
            )
            analyticManager.logEvent(event)
        }

        private fun onCardClicked(parking: Parking) {
            trackTimeChange(parking, false)
            openParkingDetails(parking, false)
        }

        /**
         * Both change-vehicle paths post the same ParkingEvent and differ only in the InputKind
         * logged: the text button reports InputKindButton and the pen icon InputKindPen.
         */
        private fun onChangeRegClicked(parking: Parking) {
            val event = eventFactory.ticketOverviewChangeVehicleTapped(InputKind.InputKindButton)
            analyticManager.logEvent(event)
            postParkingSelected(parking)
        }

        private fun onChangeRegIconClicked(parking: Parking) {
            val event = eventFactory.ticketOverviewChangeVehicleTapped(InputKind.InputKindPen)
            analyticManager.logEvent(event)
            postParkingSelected(parking)
        }

        private fun onChangeTimeClicked(parking: Parking) {
            trackTimeChange(parking, true)
            openParkingDetails(parking, true)
        }

        private fun onTerminateClicked(parking: Parking) {
            analyticManager.logEvent(eventFactory.ticketOverviewEndParkingTapped())
            EventBus.getDefault().post(ParkingLoadedEvent(parking))
        }

        /**
         * The sticky post comes before startActivity, so EventBus already holds the event when
         * ParkingDetailsActivity starts; shouldExtend is true only from the change-time button.
         */
        private fun openParkingDetails(parking: Parking, shouldExtend: Boolean) {
            EventBus.getDefault().postSticky(ParkingActiveEvent(parking, shouldExtend))
            val context = itemView.context
            ContextCompat.startActivity(context, Intent(context, ParkingDetailsActivity::class.java), null)
        }

        /**
         * Sets this.parking first so that later clicks act on the parking now shown. Each text,
         * tint and button visibility is written on every call, so nothing carries over from a
         * previous item in a recycled card.
         */
        fun bind(parkingTicketItem: ParkingTicketItem) {
            val parking = parkingTicketItem.parking
            this.parking = parking

            val context = itemView.context

            // Hide stop and change time buttons for future parkings
            val futureParking = parking.parkingStatus == "FUTURE"

            // With S = isStoppable, R = isRepeating and F = future: stop shows when (S or R) and
            // not F, change time when S and not R and not F, and change vehicle when neither (S
            // and not R) nor F. So a stoppable one-off active parking shows stop and change time,
            // and an active repeating one shows stop and change vehicle. A non-stoppable
            // non-repeating one shows only change vehicle, and a future parking shows none of the
            // three.
            val showStopParkingButton =
                ((parking.isStoppable && !parking.isRepeating) || parking.isRepeating) && !futureParking
            val showChangeTimeButton = parking.isStoppable && !parking.isRepeating && !futureParking
            val showChangeRegButton = !((parking.isStoppable && !parking.isRepeating) || futureParking)

            // Branch order matters: a parking that is both stoppable and repeating falls into the
            // repeating branch, because the first test requires it not to be repeating.
            when {
                parking.isStoppable && !parking.isRepeating -> {
                    terminateButton.setText(R.string.terminate)
                    costTitleText.setText(R.string.cost_title)
                    endTimeTitleText.setText(R.string.planned_end_time_title)
                }
                parking.isRepeating -> {
                    terminateButton.setText(R.string.terminate_repeating)
                    costTitleText.setText(R.string.cost_title_finished)
                    endTimeTitleText.setText(R.string.end_time_renew)
                }
                else -> {
                    terminateButton.setText(R.string.terminate)
                    costTitleText.setText(R.string.cost_title_finished)
                    endTimeTitleText.setText(R.string.end_time_finished)
                }
            }
            parkingTypeText.text =
                ParkingFormatter.getLongTermName(parking).orEmpty()
            titleText.text = parking.location
            titleExtraText.text = context.getString(
                R.string.city_and_zone,
                parking.city,
                parking.zonecode.toString()
            )
            // Both visibility and text are set: a blank extraInfo hides the view, and
            // orDashIfBlank still fills its text.
            extraInfoText.isVisible = !parking.extraInfo.isNullOrBlank()
            extraInfoText.text = ViewUtils.orDashIfBlank(parking.extraInfo)
            regnumText.text = parking.regnum
            costText.text = ParkingFormatter.formatPrice(parking, context)
            endTimeText.text = ParkingFormatter.formatStopTime(parking)
            endTimeExtraText.text = ParkingFormatter.formatStopDay(parking)
            startTimeText.text = DateTimeUtils.formatTime(parking.starttime)
            startTimeExtraText.text = ParkingFormatter.formatStartDay(parking)

            // Future parkings get a tinted vehicle icon; others clear the filter so that a tint
            // from an earlier bind of this recycled view does not remain.
            if (parking.parkingStatus == "FUTURE") {
                ViewUtils.tintIcon(parkingVehicleIconView, context, R.color.grey_default_text)
            } else {
                parkingVehicleIconView.clearColorFilter()
            }

            myGarageUtil.setVehicleImage(parkingVehicleIcon, parkingTicketItem.vehicle)

            terminateButton.isVisible = showStopParkingButton
            changeTimeButton.isVisible = showChangeTimeButton
            changeRegButton.isVisible = showChangeRegButton
            changeRegIconButton.isVisible = showChangeRegButton

            repeatingParkingImage.isVisible = parking.isRepeating
            evcBoltIcon.isVisible = parking.isEVCParking
            companyParkingImage.isVisible = parking.isCustomerConnection
        }

        /**
         * The let block yields Unit whenever parking is set, so the elvis branch runs only when
         * nothing has been bound; ids not listed fall through to Unit and are ignored.
         */
        override fun onClick(v: View) {
            parking?.let { p ->
                when (v.id) {
                    R.id.cardRoot -> onCardClicked(p)
                    R.id.changeRegButton -> onChangeRegClicked(p)
                    R.id.changeRegIconButton -> onChangeRegIconClicked(p)
                    R.id.changeTimeButton -> onChangeTimeClicked(p)
                    R.id.terminateButton -> onTerminateClicked(p)
                    else -> Unit
                }
            } ?: FirebaseCrashlytics.getInstance().recordException(IllegalStateException())
        }
    }
}
