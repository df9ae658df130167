package se.tortenix.smspark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.adapters.OldParkingAdapter
import se.tortenix.smspark.adapters.ParkingTicketAdapter
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.AlteredParkingFlagEvent
import se.tortenix.smspark.event.AlteredParkingResponseEvent
import se.tortenix.smspark.event.ParkingLoadedEvent
import se.tortenix.smspark.event.ReloadEvent
import se.tortenix.smspark.event.TerminatedParkingEvent
import se.tortenix.smspark.event.UpdatedParkingEvent
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.network.ParkServiceFactory
import se.tortenix.smspark.network.error.NetworkErrorHandler
import se.tortenix.smspark.ticket.ParkingTicketItem
import se.tortenix.smspark.util.SourceType
import se.tortenix.smspark.util.observeMainThread
import se.tortenix.smspark.util.subscribeOnNetworkThread

/**
 * The tickets tab of the main pager (page 1 of MainPagerAdapter): the ongoing parkings above the
 * past ones, each with the stored vehicle of its regnum. They load each time the tab resumes,
 * after a parking has started (ReloadEvent), after a ticket's parking was stopped or moved to
 * another vehicle, and on pull-to-refresh. The card's stop asks first, in the dialog that fits
 * the parking, and the receipt of a stop goes to ParkingActivity as the details screen's does.
 * EventBus events reach the tab only while it is started, so those of a details screen in front
 * are not handled twice.
 */
class CollectedParkingsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val parkingAdapter: ParkingTicketAdapter by inject()
    private val oldParkingAdapter: OldParkingAdapter by inject()
    private val vehicleRepository: VehicleRepository by inject()
    private val analyticsManager: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()

    private var loading: Disposable? = null

    private class Tickets(val present: List<ParkingTicketItem>, val past: List<ParkingTicketItem>)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_collected_parkings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ResourceIds.rvParking).adapter = parkingAdapter
        view.findViewById<RecyclerView>(ResourceIds.rvOldParkings).adapter = oldParkingAdapter
        view.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshParkings).setOnRefreshListener(this)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        loadParkings()
    }

    override fun onRefresh() {
        analyticsManager.logEvent(analyticsEvents.ticketListRefreshed())
        loadParkings()
    }

    private fun loadParkings() {
        val service = ParkServiceFactory.getService()
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshParkings)?.isRefreshing = true
        // A new load replaces one still running, so an older answer never shows over a newer one.
        loading?.dispose()
        loading = Observables.zip(service.getParkings("present"), service.getParkings("past"),
                vehicleRepository.loadVehicles(SourceType.LOCAL_ONLY).take(1)) { present, past, vehicles ->
                    val stored = vehicles.value.orEmpty()
                    Tickets(present.map { toItem(it, stored) }, past.map { toItem(it, stored) })
                }
                .subscribeOnNetworkThread()
                .observeMainThread()
                .compose(bindToLifecycle())
                .subscribe({ tickets -> showTickets(tickets) }, { t ->
                    view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshParkings)?.isRefreshing = false
                    NetworkErrorHandler(requireContext()).accept(t)
                })
    }

    private fun toItem(parking: Parking, vehicles: List<Vehicle>): ParkingTicketItem {
        return ParkingTicketItem(parking, vehicles.find { it.regnum.equals(parking.regnum, ignoreCase = true) })
    }

    private fun showTickets(tickets: Tickets) {
        val view = view ?: return
        view.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshParkings).isRefreshing = false
        view.findViewById<View>(ResourceIds.clNoDataInCurrentContainer).isVisible = tickets.present.isEmpty()
        parkingAdapter.setParkings(tickets.present)
        oldParkingAdapter.setParkings(tickets.past)
    }

    @Subscribe
    fun onReload(event: ReloadEvent) {
        loadParkings()
    }

    /**
     * The card's stop asks the question that fits the parking.
     */
    @Subscribe
    fun onTerminateTapped(event: ParkingLoadedEvent) {
        TerminateDialogFragment.forParking(event.parking).show(childFragmentManager, "dialog")
    }

    /**
     * ParkingActivity shows the receipt of a stop, and shows that of a stopped renewal from the
     * controller's own event.
     */
    @Subscribe
    fun onParkingTerminated(event: TerminatedParkingEvent) {
        EventBus.getDefault().post(AlteredParkingFlagEvent(event.terminatedResponse, true))
        loadParkings()
    }

    @Subscribe
    fun onRepeatingParkingTerminated(event: AlteredParkingResponseEvent) {
        loadParkings()
    }

    @Subscribe
    fun onRegnumChanged(event: UpdatedParkingEvent) {
        loadParkings()
    }
}
