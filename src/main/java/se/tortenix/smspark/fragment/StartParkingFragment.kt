/*
 * Drives the start-parking screen: the user picks a vehicle and a zone, sets a time on the picker,
 * may switch on company parking, and taps start, which posts a ParkingSessionEvent on the event
 * bus once every check passes. Selections live in the injected ParkingSessionState, which the
 * fragment reads and writes and saves in onStop, while answers come back through Otto @Subscribe
 * handlers and onActivityResult. A separate group of RxJava BehaviorSubjects holds the active
 * zone, the migration status, the migration check result and the server texts. onViewCreated
 * subscribes streams derived from them to the migration banner, the migrated-zone panel and
 * analytics. Each onResume refetches migration status and texts, reattaches the time picker
 * listener and opens any migration link saved by a finished migration flow.
 */
package se.tortenix.smspark.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxbinding3.view.clicks
import com.squareup.otto.Subscribe
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

import org.koin.android.ext.android.inject

import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.BusProvider
import se.tortenix.smspark.MigrationFlowActivity
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.R
import se.tortenix.smspark.SelectVehicleActivity
import se.tortenix.smspark.ZoneSelectActivity
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.ItemSelection
import se.tortenix.smspark.analytics.ParkingError
import se.tortenix.smspark.analytics.ParkingError.ParkingNoChargingOutlet
import se.tortenix.smspark.analytics.ParkingError.ParkingNoEndTime
import se.tortenix.smspark.analytics.ParkingError.ParkingNoInternet
import se.tortenix.smspark.analytics.ParkingError.ParkingNoLongTermDuration
import se.tortenix.smspark.analytics.ParkingError.ParkingNoVehicle
import se.tortenix.smspark.analytics.ParkingError.ParkingNoZone
import se.tortenix.smspark.analytics.AppUtils as PaymentMethods
import se.tortenix.smspark.analytics.SelectionState
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.api.model.MigrationStatusResponse
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.api.model.Zone
import se.tortenix.smspark.api.model.migration.text.MigratedZoneTexts
import se.tortenix.smspark.api.model.migration.text.MigrationBannerTexts
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmationTexts
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.CheckZoneEvent
import se.tortenix.smspark.event.ClearEvent
import se.tortenix.smspark.event.ConnectionInfoEvent
import se.tortenix.smspark.event.RequestOngoingParkingsEvent
import se.tortenix.smspark.event.ParkingListEvent
import se.tortenix.smspark.event.ParkingSessionEvent
import se.tortenix.smspark.event.ParkingVehicleEvent
import se.tortenix.smspark.event.PaymentEvent
import se.tortenix.smspark.event.RequestWebLoginEvent
import se.tortenix.smspark.event.StringValueEvent
import se.tortenix.smspark.event.VehicleEvent
import se.tortenix.smspark.event.ZoneRequestEvent
import se.tortenix.smspark.event.ZoneRestrictionEvent
import se.tortenix.smspark.event.ZoneSelectionEvent
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.ServiceFeeCalculator
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.model.ZoneState
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.ViewUtils
import se.tortenix.smspark.util.browser.WebBrowser
import se.tortenix.smspark.util.location.LocationProvider
import se.tortenix.smspark.util.location.LocationUtils
import se.tortenix.smspark.util.observeMainThread
import se.tortenix.smspark.util.subscribeOnNetworkThread
import se.tortenix.smspark.view.EVCView
import se.tortenix.smspark.view.FormTextView
import se.tortenix.smspark.view.ZoneInfoView
import se.tortenix.smspark.view.timepicker.OnTimeChangedListener
import se.tortenix.smspark.view.timepicker.TimePicker
import se.tortenix.smspark.view.zonelist.CollapsibleWarningDisplayer
import se.tortenix.smspark.zone.ZoneDisplay

/**
 * Serves as its own click listener for the add-credit button and as the checked-change listener
 * for the company switch; both are registered with this in onViewCreated. Views are looked up with
 * requireView() at every use instead of being held in fields, so the helpers below only work while
 * the fragment's view exists.
 */
class StartParkingFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Shared session state injected through Koin. The vehicle, zone, time options, company flags
     * and customer connection kept here outlive the view; onViewCreated restores the screen from
     * it and onStop persists it with save().
     */
    private val parkingState by inject<ParkingSessionState>()
    private val browserLauncher by inject<WebBrowser>()
    private val locationProvider by inject<LocationProvider>()
    private val analytics by inject<AnalyticsManager>()
    private val analyticsEvents by inject<AnalyticsEvents>()
    private val migrationManager by inject<MigrationManager>()
    private val migrationAnalytics by inject<EasyParkAnalyticsManager>()

    /**
     * Ongoing parkings from the last ParkingListEvent, read by updateWarningDisplay to spot the
     * current vehicle parked in another zone. Empty until the first list arrives, so no
     * double-park warning shows before then.
     */
    private var parkings = emptyList<Parking>()
    /**
     * Local copy of the last vehicle given to setVehicle, written after the regnum comparison
     * there. The picker, start and validation checks read parkingState.vehicle instead, and the
     * vehicle and long-term checks read this copy.
     */
    private var vehicle: Vehicle? = null
    /**
     * Last zone given to setZone, null included. Unlike parkingState.zone it is also cleared when
     * setZone gets null, and startParkingClicked computes the service fee from this field.
     */
    private var zone: Zone? = null
    /**
     * Most recent non-null location; a null update leaves it unchanged. Used for the distance text
     * and the far-away warning, and sent with the parking request, where it may still be null.
     */
    private var lastLocation: Location? = null
    /**
     * True when the last PaymentEvent had payable null or false. updateCompanySwitch then shows
     * the email-customer panel in place of the start button when it turns the company switch off.
     */
    private var paymentRequired: Boolean = false
    /**
     * Passed to migrationManager.getMigrationStatus on the next resume. onResume sets it to false
     * only after opening a pending migration link.
     */
    private var shouldFetchMigrationStatus = true
    /**
     * Link from a successful migration flow result (request 501), held until onResume opens it in
     * the browser.
     */
    private var pendingMigrationLink: Uri? = null

    /**
     * Starts as Unselected so every derived stream gets an initial value; filters drop Unselected
     * until a zone is chosen.
     */
    private val activeZoneSubject = BehaviorSubject.createDefault<ZoneState>(ZoneState.Unselected)
    /**
     * Feeds trackZoneInactiveViewed in onViewCreated. The zone state is filtered and mapped by the
     * helper objects named in the chain, and distinctUntilChanged with ZoneCodeComparator sits
     * between the maps, so consecutive items that comparator counts as equal give a single
     * tracking call even when setZone pushes the same zone again.
     */
    private val activeZoneCodeObservable = activeZoneSubject
        .filter(ZoneStatusFilter)
        .map(ZoneExtractor)
        .distinctUntilChanged(ZoneCodeComparator)
        .filter(MigratedZoneFilter)
        .map(ZoneCodeMapper)

    /**
     * Latest migration status. It starts as Unknown and is set only by fetchMigrationStatus, which
     * also pushes Unknown when the fetch fails. The banner click handler reads its current value
     * directly, and the banner, transfer button, migration check, confirmation and user-property
     * streams combine it.
     */
    private val lastMigrationStatusSubject = BehaviorSubject.createDefault<MigrationStatus>(MigrationStatus.Unknown)
    /**
     * Result of the last requestMigrationCheck; false by default, when isMigratable is null and
     * when the check fails.
     */
    private val migratableSubject = BehaviorSubject.createDefault(false)

    /**
     * The transfer button shows when the customer is migratable or the status is DataSent, using
     * the newest value from each subject. Example: Flagged with migratable false gives GONE,
     * DataSent with migratable false gives VISIBLE, and Unknown with migratable true gives
     * VISIBLE. Both subjects have defaults, so combineLatest emits as soon as it is subscribed.
     */
    private val zoneTransferButtonVisibility =
        Observables.combineLatest(lastMigrationStatusSubject, migratableSubject)
            .map { (status, migratable) ->
                if (migratable || status is MigrationStatus.DataSent) View.VISIBLE else View.GONE
            }

    /**
     * skip(1) drops the value the subject replays at subscription, which on first setup is the
     * default Unknown, so the user property is first set from a fetched status or from the Unknown
     * pushed after a failed fetch. distinctUntilChanged then suppresses repeats of an equal status
     * on later resumes.
     */
    private val migrationStatusUserProperty = lastMigrationStatusSubject.skip(1).distinctUntilChanged().map(MigrationStatusPropertyMapper)

    /**
     * Unselected and non-migrated zones map to false, which shows the normal lower container.
     */
    private val migratedZoneActive = activeZoneSubject.map(IsMigratedMapper)

    /**
     * Zones are compared by code, and Unselected equals Unselected. Statuses are compared by stringProperty,
     * so a new status with the same string does not re-trigger. Each emission starts one
     * requestMigrationCheck.
     */
    private val fetchMigrationCheck = Observables.combineLatest(
        activeZoneSubject.distinctUntilChanged(ZoneCodeChangeComparator),
        lastMigrationStatusSubject.distinctUntilChanged(StatusComparator)
    ).filter { (activeZone, status) ->
        activeZone is ZoneState.Selected && activeZone.zone.isMigrated && status !is MigrationStatus.Finished
    }.map(AlwaysTrueMapper)

    /**
     * Starts as an empty MigrationBannerTexts so the banner stream can combine before any texts
     * arrive; fetchMigrationTexts replaces it only when a response carries banner texts.
     */
    private val migrationBannerTextsSubject = BehaviorSubject.createDefault(MigrationBannerTexts("", ""))
    /**
     * Pairs the texts with the status, ignores status changes whose stringProperty stays the same,
     * and turns each pair into a StatusItem through BannerStateMapper. The last
     * distinctUntilChanged compares titles only, so a new item with the same title is dropped even
     * if its type differs. Example: Flagged and then DataSent with both banner texts missing both
     * give an empty title, so the banner keeps the styling it got for Flagged.
     */
    private val migrationBannerViewState = Observables.combineLatest(
        migrationBannerTextsSubject.distinctUntilChanged(),
        lastMigrationStatusSubject.distinctUntilChanged(MigrationStatusChangeComparator)
    ).map(BannerStateMapper)
        .distinctUntilChanged { previous, current -> previous.title == current.title }

    /**
     * Texts for the migrated-zone panel. applyMigratedZoneTexts receives every value, and the
     * new-zone line and the open-in-EasyPark button derive their text from it together with the
     * selected zone.
     */
    private val migratedZoneTextsSubject = BehaviorSubject.createDefault(MigratedZoneTexts())

    /**
     * Emits only once the texts carry textNewZoneInEP and a zone is selected. The text is a
     * String.format template filled with the zone's easyParkZoneCode, e.g. a template "New zone
     * %s" with code 42 gives "New zone 42". distinctUntilChanged on the template and code pair
     * skips repeats when neither has changed, such as a reselection of the same zone.
     */
    private val migratedZoneNewZoneTextObservable =
        Observables.combineLatest(
            migratedZoneTextsSubject
                .filter(MigratedNewZoneTextFilter)
                .map(MigratedNewZoneTextMapper),
            activeZoneSubject
                .filter(ZoneStatusFilter)
                .map { (it as ZoneState.Selected).zone.easyParkZoneCode }
        ).distinctUntilChanged().map { (migratedText, easyParkZoneCode) ->
            String.format(migratedText, easyParkZoneCode)
        }

    /**
     * A blank formatted text hides the new-zone line and any other text shows it. It emits only
     * when the text stream emits, so before textNewZoneInEP arrives the line keeps its layout
     * visibility.
     */
    private val migratedZoneNewZoneVisibilityObservable =
        migratedZoneNewZoneTextObservable.map {
            when {
                it.isBlank() -> View.GONE
                else -> View.VISIBLE
            }
        }

    /**
     * When buttonOpenEasyPark is present it is a String.format template filled with the EasyPark
     * zone code; otherwise buttonOpenEasyparkNoZone is used as it stands, or an empty string when
     * that is null as well. Like the new-zone line, it waits until a zone is selected.
     */
    private val migratedZoneOpenEPButtonTextObs =
        Observables.combineLatest(
            migratedZoneTextsSubject.map(ButtonTextsPairMapper),
            activeZoneSubject
                .filter(ZoneStatusFilter)
                .map { (it as ZoneState.Selected).zone.easyParkZoneCode }
        ).distinctUntilChanged().map { (buttonTexts, easyParkZoneCode) ->
            buttonTexts.first?.let { String.format(it, easyParkZoneCode) } ?: buttonTexts.second.orEmpty()
        }

    /**
     * The default confirmation texts are passed through the header check in
     * showMigrationConfirmationObservable, so the dialog can only show once texts with a non-blank
     * header have been fetched.
     */
    private val migrationConfirmationTextsSubject = BehaviorSubject.createDefault(MigrationConfirmationTexts())

    /**
     * Emits at most once per subscription: the first time a non-blank header meets a Finished
     * status while migrationManager.shouldShowConfirmation() is true, checked when the pair
     * arrives. take(1) then completes the stream, so later status or text changes during the same
     * view lifetime do not reopen it.
     */
    private val showMigrationConfirmationObservable =
        Observables
            .combineLatest(
                migrationConfirmationTextsSubject.distinctUntilChanged(),
                lastMigrationStatusSubject.distinctUntilChanged(MigrationStatusComparator)
            )
            .filter { (texts, status) ->
                !texts.header.isNullOrBlank() && status is MigrationStatus.Finished && migrationManager.shouldShowConfirmation()
            }
            .map(ConfirmationTextsMapper)
            .take(1)

    /**
     * Attached in onResume and removed in onPause. The start button is disabled while the picker
     * is open and enabled again when it closes, so no start can be tapped while a time is being
     * edited.
     */
    private val timePickerListener = object : OnTimeChangedListener {
        override fun onPickerOpened() {
            view?.findViewById<Button>(R.id.startParkingButton)?.isEnabled = false
        }

        override fun onTimeChanged() {
            // Reads the zone from parkingState rather than the local field. A zone check goes out
            // only while resumed, with a zone set and a non-zero duration; the duration is sent as
            // minutes, e.g. 90 for one and a half hours, and a duration of 0 posts nothing.
            val zone = parkingState.zone
            if (this@StartParkingFragment.isResumed && zone != null && requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).duration != 0) {
                postEvent(
                    CheckZoneEvent(
                        zoneCode = zone.zoneCode,
                        parkingTimeMinutes = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).duration
                    )
                )
            }
        }

        override fun onPickerClosed() {
            // Only while resumed; otherwise the button keeps the disabled state set in
            // onPickerOpened. After enabling it, the scroll view is animated down so the button
            // comes into sight.
            if (this@StartParkingFragment.isResumed) {
                view?.findViewById<Button>(R.id.startParkingButton)?.isEnabled = true
                this@StartParkingFragment.scrollToBottom()
            }
        }
    }

    /**
     * Overwrites parkingState.serviceFee with the fee parsed from the given zone, which may be
     * null. It runs after setZone on each zone selection and again when start is tapped.
     */
    private fun storeServiceFee(zone: Zone?) {
        parkingState.serviceFee = ServiceFeeCalculator.parseServiceFee(zone)
    }

    /**
     * The long-term row shows and its switch is enabled only when the local zone has at least one
     * long-term entry and the local vehicle is set. Hiding the row does not uncheck the switch or
     * change parkingState.isLongTerm.
     */
    private fun updateLongTermSwitch() {
        if (zone?.longTermList.orEmpty().isNotEmpty() && vehicle != null) {
            requireView().findViewById<SwitchCompat>(R.id.longTermSwitch).isEnabled = true
            requireView().findViewById<RelativeLayout>(R.id.startParkingLongTermParkingLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<SwitchCompat>(R.id.longTermSwitch).isEnabled = false
            requireView().findViewById<RelativeLayout>(R.id.startParkingLongTermParkingLayout).visibility = View.GONE
        }
    }

    /**
     * Each text is applied only when it is non-null, so a missing field leaves the view with
     * whatever it showed before, such as the layout's own text.
     */
    private fun applyMigratedZoneTexts(texts: MigratedZoneTexts) {
        texts.header?.let { requireView().findViewById<TextView>(R.id.migratedZoneText).text = it }
        texts.text?.let { requireView().findViewById<TextView>(R.id.migratedZoneLowerText).text = it }
        texts.buttonTransfer?.let { requireView().findViewById<Button>(R.id.migratedZoneTransferToEPButton).text = it }
        texts.buttonReadMore?.let { requireView().findViewById<Button>(R.id.migratedZoneReadMoreButton).text = it }
    }

    /**
     * Flags double parking when any stoppable ongoing parking has the current vehicle's regnum in
     * a zone other than the selected one. Example: vehicle ABC123 parked in zone 100 while zone
     * 200 is selected shows the warning; with zone 100 selected, or with no vehicle, the icon is
     * hidden.
     */
    private fun updateWarningDisplay() {
        val vehicle = parkingState.vehicle
        val zoneCode = parkingState.getZoneCode()
        val doubleParked = vehicle?.let { v ->
            parkings.any { it.isStoppable() && it.regnum == v.regnum && it.zonecode != zoneCode }
        } ?: false

        if (doubleParked) {
            requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).showDoublePark(vehicle?.regnum ?: "")
        } else {
            requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).hideDoubleParkIcon()
        }
    }

    /**
     * Needs both a zone in parkingState and a known location. Without either, only isFarFromZone
     * is reset to false and the distance text and far-away icon keep their last state. With both,
     * the text and the warning are updated and the method returns early, which skips that final
     * reset.
     */
    private fun updateZoneDistance() {
        parkingState.zone?.let { zone ->
            lastLocation?.let { l ->
                val distTxt: String = LocationUtils.describeDistance(l, zone, context)
                requireView().findViewById<TextView>(R.id.zoneDistanceText).text = distTxt

                // Beyond 2000, in the unit distanceToZone returns, the far-away warning shows and
                // parkingState.isFarFromZone is set true. Otherwise the warning hides and it is
                // false.
                val farAway = LocationUtils.distanceToZone(l, zone) > 2000
                if (farAway) {
                    // The distance is recomputed, cut to an Int and rounded by LocationUtils
                    // before it goes into the warning.
                    val distanceFromZoneMeters = LocationUtils.roundDistance(LocationUtils.distanceToZone(l, zone).toInt())
                    requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).showFarAway(distanceFromZoneMeters)
                    parkingState.isFarFromZone = true
                } else {
                    requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).hideFarAwayIcon()
                    parkingState.isFarFromZone = false
                }
                return
            }
        }
        parkingState.isFarFromZone = false
    }

    /**
     * Called on every resume, so each resume starts a new location subscription bound to the
     * fragment's lifecycle. A location event without a location is only logged at debug level, and
     * the last known location stays in use.
     */
    private fun subscribeToLocation() {
        locationProvider.observeLocations()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = LocationFailureLogger,
                onNext = { locationEvent ->
                    val location = locationEvent.location
                    if (location != null) {
                        onLocationUpdated(location)
                    } else {
                        Log.d("StartParkingFragment", "Failed to get location", locationEvent.error)
                    }
                }
            )
    }

    /**
     * The picker takes input only when parkingState holds both a vehicle and a zone. The long-term
     * row is refreshed at the same time from the local fields.
     */
    private fun refreshPickerState() {
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).isEnabled = parkingState.vehicle != null && parkingState.zone != null

        updateLongTermSwitch()
    }

    /**
     * Three click streams on the migrated-zone panel. Each logs an analytics event with the
     * selected zone code as a string, or null when no zone is selected, before it acts.
     */
    @SuppressLint("CheckResult")
    private fun addMigratedZoneClickListeners() {
        requireView().findViewById<Button>(R.id.migratedZoneTransferToEPButton).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = MigratedZoneTransferFailureLogger,
                onNext = {
                    val status = activeZoneSubject.value ?: ZoneState.Unselected
                    val zoneCode = (status as? ZoneState.Selected)?.zone?.zoneCode?.toString()
                    analytics.logEvent(analyticsEvents.migrationMigrateZoneTapped(zoneCode))

                    openMigrationFlow()
                }
            )

        requireView().findViewById<Button>(R.id.migratedZoneOpenZoneInEPButton).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = MigratedZoneOpenFailureLogger,
                onNext = {
                    val status = activeZoneSubject.value ?: ZoneState.Unselected
                    val zone: Zone? = (status as? ZoneState.Selected)?.zone
                    val zoneCode = zone?.zoneCode?.toString()
                    analytics.logEvent(analyticsEvents.migrationOpenEasyParkZoneTapped(zoneCode))

                    if (migrationManager.isAppInstalled() && zone != null) {
                        openEasyParkMigrationLink(zone)
                    } else {
                        context?.let(migrationManager::openEasyPark)
                    }
                }
            )

        requireView().findViewById<Button>(R.id.migratedZoneReadMoreButton).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = MigratedZoneReadMoreFailureLogger,
                onNext = {
                    val status = activeZoneSubject.value ?: ZoneState.Unselected
                    val zoneCode = (status as? ZoneState.Selected)?.zone?.zoneCode?.toString()
                    analytics.logEvent(analyticsEvents.migrationReadMoreZoneTapped(zoneCode))
                    openMigrationHelpUrl()
                }
            )
    }

    /**
     * Updates the vehicle row, then recalculates the double-park warning and company switch only
     * when the regnum changes, e.g. from null to ABC123 or between two cars. Both of those read
     * parkingState, which this method does not write. The local field is set after the comparison
     * and before refreshPickerState, which reads it for the long-term row.
     */
    private fun setVehicle(
        vehicle: Vehicle?
    ) {
        val previousVehicle = this.vehicle
        showVehicle(vehicle = vehicle)

        // Only recalculate on changes in regnum
        if (previousVehicle?.regnum != vehicle?.regnum) {
            updateWarningDisplay()
            updateCompanySwitch()
        }

        this.vehicle = vehicle
        refreshPickerState()
    }

    /**
     * The tap acts on the status held at that moment: Flagged opens the migration flow, DataSent
     * opens its deep link, Finished opens EasyPark through its URI when the app is installed and
     * through openEasyPark otherwise, and any other status only logs the tap.
     */
    @SuppressLint("CheckResult")
    private fun addMigrationBannerClickListener() {
        requireView().findViewById<FormTextView>(R.id.startParkingMigrationBannerText).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = MigrationBannerFailureLogger,
                onNext = {
                    val status = lastMigrationStatusSubject.value ?: MigrationStatus.Unknown
                    analytics.logEvent(analyticsEvents.migrationBannerTapped())

                    when (status) {
                        is MigrationStatus.Flagged -> openMigrationFlow()
                        is MigrationStatus.DataSent -> {
                            openMigrationDeepLink(status)
                        }
                        is MigrationStatus.Finished -> context?.let { context ->
                            if (migrationManager.isAppInstalled()) {
                                browserLauncher.openUri(context, migrationManager.getEasyParkUri())
                            } else {
                                migrationManager.openEasyPark(context)
                            }
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            )
    }

    private fun showVehicle(
        vehicle: Vehicle?
    ) {
        if (vehicle != null) {
            showVehicleDetails(vehicle)
        } else {
            showNoVehicle()
        }
    }

    /**
     * The analytics event records whether the local vehicle field was already set before the
     * vehicle list opens.
     */
    @SuppressLint("CheckResult")
    private fun addVehicleSelectListener() {
        requireView().findViewById<FormTextView>(R.id.vehicleText).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = VehicleSelectFailureLogger,
                onNext = {
                    val selectionState = if (vehicle == null) SelectionState.SelectionEmpty else SelectionState.SelectionSelected
                    analytics.logEvent(analyticsEvents.selectVehicleParkingScreenTapped(selectionState))
                    openVehicleSelect()
                }
            )
    }

    /**
     * Always pushes the new state to activeZoneSubject, even for the same zone, so the
     * migrated-zone streams run again. The full refresh (parkingState.zone, zone info, distance,
     * picker reset and zone check) runs only for a non-null zone that differs from the previous
     * one. A null zone leaves parkingState.zone and the zone info untouched.
     */
    private fun setZone(
        zone: Zone?
    ) {
        val previousZone = this.zone
        this.zone = zone
        activeZoneSubject.onNext(zone?.let { ZoneState.Selected(it) } ?: ZoneState.Unselected)

        if (zone != null && zone != previousZone) {
            requireView().findViewById<TextView>(R.id.zoneDistanceText).visibility = View.VISIBLE
            parkingState.zone = zone
            showZoneInfo(zone)
            updateZoneDistance()

            val zoneCode = zone.zoneCode
            // A different zone code resets the time, long-term mode and the EVC overlay; the same
            // code with changed EVC options only hides the overlay. Example: zone 100 replaced by
            // zone 200 resets everything, while zone 100 reloaded with one outlet option added
            // keeps the chosen time.
            if (previousZone == null || zoneCode != previousZone.zoneCode) {
                resetTimePicker()
                requireView().findViewById<EVCView>(R.id.evcLayout).hideOverlay()
                requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).reset()
            } else if (isEvcOptionsChanged(previousZone, zone)) {
                requireView().findViewById<EVCView>(R.id.evcLayout).hideOverlay()
            }

            // After a zone change, a zone check goes out only with a vehicle in parkingState, a
            // valid parking time and a duration above zero minutes.
            val validTime = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).parkingTime.isValid()
            val timeSelected: Int = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).duration
            if (parkingState.vehicle != null && validTime && timeSelected > 0) {
                postEvent(
                    CheckZoneEvent(
                        zoneCode = zone.zoneCode,
                        parkingTimeMinutes = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).duration
                    )
                )
            }
        }

        // The picker is given the local zone each time this runs, including null when no zone was
        // passed in.
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).setZone(this.zone)

        refreshPickerState()
    }

    /**
     * The analytics event records whether a zone was already chosen; the search result comes back
     * through onActivityResult under 401.
     */
    private fun addZoneSelectListener() {
        requireView().findViewById<FormTextView>(R.id.zoneText).clicks()
            .observeMainThread()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = ZoneSelectFailureLogger,
                onNext = {
                    val event = if (zone == null) ItemSelection.ItemEmpty else ItemSelection.ItemSelected
                    analytics.logEvent(analyticsEvents.startParkingZoneSelectTapped(event))
                    openZoneSelect()
                }
            )
    }

    /**
     * Binds the zone info view and the window-label warning from a ZoneDisplay, then writes the
     * zone code into the zone field. EVC zones get the electric icon tinted blue; other zones get
     * the plain blue icon.
     */
    private fun showZoneInfo(zone: Zone) {
        requireView().findViewById<ZoneInfoView>(R.id.zoneInfoView).visibility = View.VISIBLE
        val zoneDisplay = ZoneDisplay(zone)
        requireView().findViewById<ZoneInfoView>(R.id.zoneInfoView).bindZoneInfo(zoneDisplay)
        if (zoneDisplay.isLabelRequired) {
            requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).showWindowLabel()
        } else {
            requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).hideWindowLabel()
        }
        requireView().findViewById<FormTextView>(R.id.zoneText).setText(zone.zoneCode.toString(), false)
        if (zone.isEVCZone()) {
            requireView().findViewById<FormTextView>(R.id.zoneText).setIcon(R.drawable.zone_electric_solid)
            requireView().findViewById<FormTextView>(R.id.zoneText).setIconColorResFilter(R.color.parking_sign_blue)
        } else {
            requireView().findViewById<FormTextView>(R.id.zoneText).setIcon(R.drawable.zone_solid_blue)
        }
    }

    /**
     * Animates the ScrollView's scrollY property to a value equal to its own height over 550 ms;
     * the view keeps scroll positions within its content range.
     */
    private fun scrollToBottom() {
        ObjectAnimator.ofInt(requireView().findViewById<ScrollView>(R.id.startParkingScrollView), "scrollY", requireView().findViewById<ScrollView>(R.id.startParkingScrollView).height).setDuration(550).start()
    }

    /**
     * Clears the zone, the outlet choice and both origin fields in parkingState (the origin zone
     * code becomes -1), resets the picker and hides the zone info. The local zone field and
     * activeZoneSubject keep their values, so the migrated-zone streams still see the previous
     * zone.
     */
    private fun resetSelection() {
        parkingState.zone = null
        parkingState.evcOptionId = null
        parkingState.pendingOrigin = null
        parkingState.pendingOriginZoneCode = -1
        resetTimePicker()
        hideZoneInfo()
        refreshPickerState()
    }

    /**
     * Subscribes on the network thread and delivers on the main thread, bound to the lifecycle.
     * Any failure pushes Unknown, so the banner, transfer button and check stream fall back to
     * their Unknown handling. For DataSent and Finished with both profileId and migrationId
     * present, the analytics user is identified before the status is published.
     */
    @SuppressLint("CheckResult")
    private fun fetchMigrationStatus(
        shouldFetchMigrationStatus: Boolean
    ) {
        migrationManager.getMigrationStatus(shouldFetchMigrationStatus)
            .subscribeOnNetworkThread()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .map(MigrationStatusExtractor)
            .subscribeBy(
                onError = {
                    AppUtils.logDebug("StartParkingFragment", "Fetch of migration status failed.")
                    lastMigrationStatusSubject.onNext(MigrationStatus.Unknown)
                },
                onNext = { status ->
                    AppUtils.logDebug("StartParkingFragment", "Fetch of migration status succeeded. Status: ${status.stringProperty()}")
                    when (status) {
                        is MigrationStatus.DataSent -> {
                            if (status.profileId != null && status.migrationId != null) {
                                migrationAnalytics.identify(status.profileId, status.migrationId)
                            }
                        }
                        is MigrationStatus.Finished -> {
                            if (status.profileId != null && status.migrationId != null) {
                                migrationAnalytics.identify(status.profileId, status.migrationId)
                            }
                        }
                        else -> Unit
                    }
                    lastMigrationStatusSubject.onNext(status)
                }
            )
        // Resets the flag only after the request above was built with the old value. When onResume
        // clears the field after opening a pending link, only the next fetch gets false; later
        // fetches get true again.
        this.shouldFetchMigrationStatus = true
    }

    /**
     * onResume always passes true. Each text group in the response is pushed to its subject only
     * when present, so a partial response leaves the other groups at their last values, and a null
     * response changes nothing.
     */
    @SuppressLint("CheckResult")
    private fun fetchMigrationTexts(
        shouldFetchMigrationTexts: Boolean
    ) {
        migrationManager.getMigrationText(shouldFetchMigrationTexts)
            .subscribeOnNetworkThread()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(
                onError = MigrationTextsFailureLogger,
                onNext = { texts ->
                    AppUtils.logDebug("StartParkingFragment", "Fetch of migration texts succeeded.")
                    texts?.let { response ->
                        response.bannerTexts?.let { migrationBannerTextsSubject.onNext(it) }
                        response.migratedZoneTexts?.let { migratedZoneTextsSubject.onNext(it) }
                        response.migrationConfirmationTexts?.let { migrationConfirmationTextsSubject.onNext(it) }
                    }
                }
            )
    }

    /**
     * Asks for zone data on the bus only for a zone code above zero; a code of 0 or below sends
     * nothing.
     */
    private fun postZoneEvent() {
        if (parkingState.getZoneCode() > 0) {
            BusProvider.getBus().post(ZoneRequestEvent(parkingState.getZoneCode()))
        }
    }

    /**
     * Different zone codes, one side being null included, count as changed. With equal codes the
     * option lists are compared in order by equality, with null taken as an empty list, so [A, B]
     * against [B, A] counts as changed and two null zones count as unchanged.
     */
    private fun isEvcOptionsChanged(old: Zone?, new: Zone?) = when {
        new?.zoneCode != old?.zoneCode -> true
        else -> {
            val newEvcOptions = new?.evcOptions?.toList().orEmpty()
            val oldEvcOptions = old?.evcOptions?.toList().orEmpty()
            oldEvcOptions != newEvcOptions
        }
    }

    /**
     * Satisfied when there is no zone, the zone is not EVC, or an outlet option (evcOptionId) is
     * chosen. startParkingRequest sends evcOptionId as the option code.
     */
    private fun isEvcSatisfied(): Boolean {
        val zone = parkingState.zone
        return zone == null || !zone.isEVCZone() || parkingState.evcOptionId != null
    }

    /**
     * Shows the start button and hides the email-customer panel; updateEmailCustomerView does the
     * reverse.
     */
    private fun showStartButton() {
        ViewUtils.showViews(requireView().findViewById<Button>(R.id.startParkingButton))
        ViewUtils.hideViews(requireView().findViewById<RelativeLayout>(R.id.emailCustomerView))
    }

    /**
     * Hides the zone info and the window-label warning and clears the zone field; the distance
     * text and far-away icon are left as they are.
     */
    private fun hideZoneInfo() {
        requireView().findViewById<ZoneInfoView>(R.id.zoneInfoView).visibility = View.GONE
        requireView().findViewById<FormTextView>(R.id.zoneText).setText(null, false)
        requireView().findViewById<CollapsibleWarningDisplayer>(R.id.warningDisplay).hideWindowLabel()
    }

    /**
     * Needs a vehicle and a zone in parkingState, a valid picker time and a satisfied outlet
     * choice. The network state is checked before this in startParkingClicked.
     */
    private fun canStartParking(): Boolean {
        val isVehicleSelected = parkingState.vehicle != null
        val isZoneSelected = parkingState.zone != null
        val isTimeValid = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).parkingTime.isValid()
        return isVehicleSelected && isZoneSelected && isTimeValid && isEvcSatisfied()
    }

    /**
     * Logs only the first failing reason, in this order: vehicle, zone, charging outlet, long-term
     * duration, end time. Example: with no vehicle and no zone only ParkingNoVehicle is logged; an
     * invalid time logs ParkingNoLongTermDuration in long-term mode and ParkingNoEndTime
     * otherwise. When nothing fails, nothing is logged.
     */
    private fun validateSelection() {
        val vehicle = parkingState.vehicle
        val isZoneSelected = parkingState.zone != null
        val isTimeValid = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).parkingTime.isValid()
        when {
            vehicle == null -> trackStartState(ParkingNoVehicle)
            !isZoneSelected -> trackStartState(ParkingNoZone)
            !isEvcSatisfied() && parkingState.zone != null -> trackStartState(ParkingNoChargingOutlet)
            !(isTimeValid) && parkingState.isLongTerm -> trackStartState(ParkingNoLongTermDuration)
            !isTimeValid -> trackStartState(ParkingNoEndTime)
        }
    }

    private fun trackStartState(errorType: ParkingError) {
        analytics.logEvent(analyticsEvents.startParkingFailed(errorType))
    }

    /**
     * A null location keeps the previous one, and the distance is recalculated either way.
     */
    private fun onLocationUpdated(location: Location?) {
        if (location != null) {
            lastLocation = location
        }
        updateZoneDistance()
    }

    /**
     * Opens the company parking page from a string resource in the browser; without a context
     * nothing happens.
     */
    private fun openCompanyParkingUrl() {
        context?.let { c ->
            val url = getString(R.string.company_parking_url)
            browserLauncher.openUri(c, Uri.parse(url))
        }
    }

    /**
     * Prefers the zone's own migration link and falls back to the manager's EasyPark URI.
     */
    private fun openEasyParkMigrationLink(zone: Zone) {
        val migrationLink: Uri = zone.easyParkMigrationLink ?: migrationManager.getEasyParkUri()
        context?.let { context ->
            browserLauncher.openUri(context, migrationLink)
        }
    }

    /**
     * A missing deep link is recorded as a non-fatal exception in Crashlytics and then handled
     * like Finished: the EasyPark URI when the app is installed, otherwise openEasyPark.
     */
    private fun openMigrationDeepLink(status: MigrationStatus.DataSent) {
        context?.let { context ->
            val deepLink = status.getDeepLink()
            if (deepLink != null) {
                browserLauncher.openUri(context, deepLink)
            } else {
                FirebaseCrashlytics.getInstance().recordException(
                    Throwable("Could not open migration deep link from MigrationStatus.DataSent.")
                )
                if (migrationManager.isAppInstalled()) {
                    browserLauncher.openUri(context, migrationManager.getEasyParkUri())
                } else {
                    migrationManager.openEasyPark(context)
                }
            }
        }
    }

    /**
     * Opens the manager's read-more URI in the browser when the fragment has a context.
     */
    private fun openMigrationHelpUrl() {
        val uri: Uri = migrationManager.getReadMoreUri()
        context?.let { c -> browserLauncher.openUri(c, uri) }
    }

    /**
     * Started by each emission of fetchMigrationCheck, on the network thread with results on the
     * main thread. A null isMigratable and any error both push false, which hides the transfer
     * button unless the status is DataSent.
     */
    @SuppressLint("CheckResult")
    private fun requestMigrationCheck() {
        migrationManager.requestMigrationCheck()
            .subscribeOnNetworkThread()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    AppUtils.logError("StartParkingFragment", "Fetch of migration check failed.", it)
                    migratableSubject.onNext(false)
                },
                onNext = { response ->
                    val isMigratable = response.isMigratable ?: false
                    AppUtils.logDebug("StartParkingFragment", "Fetch of migration check succeeded. Customer is ${if (isMigratable) "" else "not "}migratable.")
                    migratableSubject.onNext(isMigratable)
                }
            )
    }

    /**
     * Runs when the zone code changes, after a parking starts successfully and from
     * resetSelection.
     */
    private fun resetTimePicker() {
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).reset()
        // Changing isChecked fires the long-term listener set in onViewCreated. That clears
        // parkingState.isLongTerm and turns long-term mode off on the picker.
        requireView().findViewById<SwitchCompat>(R.id.longTermSwitch).isChecked = false
    }

    /**
     * Builds the ParkingSessionEvent from parkingState and the picker: zone code, parking time,
     * whether a customer connection exists, the outlet option, the last location (possibly null)
     * and the vehicle. Without a vehicle nothing is posted; startParkingClicked calls this only
     * after canStartParking has passed.
     */
    private fun startParkingRequest() {
        val zoneCode = parkingState.getZoneCode()
        val selectedVehicle = parkingState.vehicle
        val parkingTime = requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).parkingTime
        val optionCode = parkingState.evcOptionId

        selectedVehicle?.let { vehicle ->
            postEvent(
                ParkingSessionEvent(
                    zoneCode,
                    parkingTime,
                    parkingState.hasCustomerConnection,
                    optionCode,
                    lastLocation,
                    vehicle
                )
            )
        }
    }

    /**
     * Called from onCheckedChanged. Offline, a toast shows and the switch is forced off. Turning
     * it on without a vehicle shows a warning, turns it off again and clears isExtended; with a
     * vehicle a StringValueEvent carrying its regnum is posted. Turning it off online drops the
     * stored connection and resets the switch row through updateCompanySwitch.
     */
    private fun onCompanySwitchChanged(checked: Boolean) {
        val vehicle = parkingState.vehicle
        val c = context
        if (c != null && !AppUtils.isNetworkConnected(c)) {
            Toast.makeText(
                c, getString(
                    R.string
                        .no_internet
                ),
                Toast.LENGTH_SHORT
            )
                .show()
            // When the switch was on, unchecking it runs onCheckedChanged(false) again before this
            // call returns. That nested call sets companyParking and extended.
            requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked = false
        } else if (checked) {
            if (vehicle == null) {
                Toast.makeText(activity, getString(R.string.regnum_warning), Toast.LENGTH_SHORT).show()
                requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked = false
                parkingState.isExtended = false
            } else {
                val regNum = vehicle.regnum
                postEvent(StringValueEvent(regNum))
            }
        } else {
            parkingState.customerConnectionInfo = null
            updateCompanySwitch()
        }
    }

    /**
     * Keeps parkingState.isLongTerm and the picker's long-term mode in step; the long-term switch
     * listener is its only caller.
     */
    private fun setLongTermEnabled(enabled: Boolean) {
        parkingState.isLongTerm = enabled
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).setLongTerm(enabled)
    }

    /**
     * Shows a dialog with a close button. When cancelable is false a read-more button is added
     * that dismisses the dialog and opens the company parking page; the flag decides only that
     * button and is not passed to setCancelable.
     */
    private fun showConfirmDialog(
        title: String,
        message: String,
        cancelable: Boolean
    ) {
        activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(message)
            val closeString = resources.getString(R.string.close)
            builder.setPositiveButton(closeString, null)
            if (!cancelable) {
                builder.setNeutralButton(
                    R.string.read_more
                ) { dialog, _ ->
                    dialog.dismiss()
                    openCompanyParkingUrl()
                }
            }
            builder.show()
        }
    }

    /**
     * Swaps the start button for the email-customer panel; with shouldShowStartButton true it also
     * scrolls down, so the flag adds only the scroll.
     */
    private fun updateEmailCustomerView(shouldShowStartButton: Boolean = false) {
        ViewUtils.showViews(requireView().findViewById<RelativeLayout>(R.id.emailCustomerView))
        ViewUtils.hideViews(requireView().findViewById<Button>(R.id.startParkingButton))
        if (shouldShowStartButton) {
            scrollToBottom()
        }
    }

    /**
     * Acts only when the host activity implements the confirmation callback: the manager flag is
     * cleared first, so shouldShowConfirmation no longer passes, then the activity gets the texts.
     * With any other host nothing happens and the flag stays set.
     */
    private fun showMigrationConfirmationDialog(texts: MigrationConfirmationTexts) {
        (activity as? MigrationConfirmationDialogFragment.Callback)?.let { callback ->
            migrationManager.setShouldShowConfirmation(false)
            callback.onConfirmationTexts(texts)
        }
    }

    /**
     * Empties the vehicle field and shows the generic sedan icon tinted with the no-vehicle color;
     * nothing happens without a context.
     */
    private fun showNoVehicle() {
        context?.let { c ->
            requireView().findViewById<FormTextView>(R.id.vehicleText).setText(null, true)
            requireView().findViewById<FormTextView>(R.id.vehicleText).setExtraText(null, false)
            val vehicleIcons = VehicleIcons(c)
            vehicleIcons.setVehicleTypeIcon(requireView().findViewById<FormTextView>(R.id.vehicleText), "sedan", ContextCompat.getColor(c, R.color.color_no_vehicle), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Builds one message listing what is missing, each label on its own line, and marks each bad
     * field after a 200 ms delay. Example: no zone and an invalid time give a message with the
     * zone and end-time labels, the zone field in its error state and the picker error. The outlet
     * entry and overlay appear only when a zone is set and no outlet is chosen.
     */
    private fun showValidationErrors() {
        val showVehicleError = parkingState.vehicle == null
        val showZoneError = parkingState.zone == null
        val isTimeInvalid = !requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).parkingTime.isValid()

        var errorMessage = "\n"
        if (showVehicleError) {
            errorMessage += getString(R.string.regnumber) + "\n"
            requireView().findViewById<FormTextView>(R.id.vehicleText).postDelayed({ requireView().findViewById<FormTextView>(R.id.vehicleText).setErrorState() }, 200)
        }
        if (showZoneError) {
            errorMessage += getString(R.string.zone) + "\n"
            requireView().findViewById<FormTextView>(R.id.zoneText).postDelayed({ requireView().findViewById<FormTextView>(R.id.zoneText).setErrorState() }, 200)
        }
        if (!isEvcSatisfied() && parkingState.zone != null) {
            errorMessage += getString(R.string.outlet) + "\n"
            requireView().findViewById<EVCView>(R.id.evcLayout).postDelayed({ requireView().findViewById<EVCView>(R.id.evcLayout).showOverlay() }, 200)
        }
        if (isTimeInvalid) {
            errorMessage += getString(R.string.end_time)
            requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).postDelayed({ requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).showError() }, 200)
        }
        val title = getString(R.string.no_vehicle_or_zone_or_time_title)
        val message = getString(R.string.no_vehicle_or_zone_or_time, errorMessage)
        showErrorDialog(title, message)
    }

    /**
     * Shows the regnum as the main text, the nickname as extra text and an icon picked from the
     * vehicle; nothing happens without a context.
     */
    private fun showVehicleDetails(vehicle: Vehicle) {
        context?.let { c ->
            requireView().findViewById<FormTextView>(R.id.vehicleText).setText(vehicle.regnum, true)
            requireView().findViewById<FormTextView>(R.id.vehicleText).setExtraText(vehicle.nickname, false)
            val vehicleIcons = VehicleIcons(c)
            vehicleIcons.setVehicleIcon(requireView().findViewById<FormTextView>(R.id.vehicleText), vehicle)
        }
    }

    /**
     * Started from the fragment itself, so the result arrives in this fragment's onActivityResult.
     */
    private fun openMigrationFlow() {
        // Request code 501 matches the first branch in onActivityResult.
        val intent = Intent(context, MigrationFlowActivity::class.java)
        startActivityForResult(intent, 501)
    }

    /**
     * Stores the service fee first. Offline, an error shows and ParkingNoInternet is logged; a
     * complete selection posts the request; otherwise the first missing item is logged and all
     * missing items are shown. Without an attached activity nothing more happens after the fee is
     * stored.
     */
    private fun startParkingClicked() {
        storeServiceFee(zone)

        activity?.let {
            when {
                !AppUtils.isNetworkConnected(it) -> {
                    showErrorFromResources(
                        R.string.no_internet_connection_title,
                        R.string.no_internet_connection
                    )
                    trackStartState(ParkingNoInternet)
                }
                canStartParking() -> startParkingRequest()
                else -> {
                    validateSelection()
                    showValidationErrors()
                }
            }
        }
    }

    private fun openVehicleSelect() {
        val intent = Intent(
            context,
            SelectVehicleActivity::class.java
        )
        // Started from the activity, so the result goes to the activity; onActivityResult handles only 501 and
        // 401.
        activity?.startActivityForResult(intent, SelectVehicleActivity.REQUEST_EDIT_VEHICLE)
    }

    private fun openZoneSelect() {
        val zoneSelectIntent = Intent(
            context,
            ZoneSelectActivity::class.java
        )
        // Request code 401 matches the zone branch in onActivityResult.
        startActivityForResult(zoneSelectIntent, 401)
    }

    /**
     * The migrated-zone panel and the normal lower container are never shown together: one becomes
     * VISIBLE and the other GONE.
     */
    private fun setMigratedZoneVisible(visible: Boolean) {
        if (visible) {
            requireView().findViewById<LinearLayout>(R.id.startParkingLowerContainer).visibility = View.GONE
            requireView().findViewById<View>(R.id.startParkingMigratedZone).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.startParkingLowerContainer).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.startParkingMigratedZone).visibility = View.GONE
        }
    }

    /**
     * With connection info and either the switch on or a null subtitle text, the subtitle shows
     * the cell customer name, else the regnum customer name; with neither connection the switch
     * and subtitle are turned off. Those three cases all show the start button. In every other
     * case the switch is turned off, the subtitle cleared and hidden, the info dropped, and the
     * email-customer panel shown when payment is required. Once its listener is set, turning the
     * switch off here while it was on re-enters this code through onCheckedChanged.
     */
    private fun updateCompanySwitch() {
        val info = parkingState.customerConnectionInfo
        if (info != null && (requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked || requireView().findViewById<TextView>(R.id.companyParkingSubtitle).text == null)) {
            var customerName: String? = null
            val hasRegnumConnection = info.isRegnumConnectionExists()

            if (info.isCellConnectionExists()) {
                customerName = info.cellCustomerName
            } else if (hasRegnumConnection) {
                customerName = info.regnumCustomerName
            } else {
                requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked = false
                requireView().findViewById<TextView>(R.id.companyParkingSubtitle).visibility = View.GONE
            }

            customerName?.let {
                requireView().findViewById<TextView>(R.id.companyParkingSubtitle).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.companyParkingSubtitle).text = it
            }

            showStartButton()
            return
        }
        requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked = false
        requireView().findViewById<TextView>(R.id.companyParkingSubtitle).text = ""
        requireView().findViewById<TextView>(R.id.companyParkingSubtitle).visibility = View.GONE
        if (paymentRequired) {
            updateEmailCustomerView(shouldShowStartButton = true)
        }
        parkingState.customerConnectionInfo = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_start_parking, container, false)
    }

    /**
     * The picker listener is removed here and attached again in onResume, so picker events do not reach
     * this fragment in between.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).setOnTimeChangedListener(null)
    }

    /**
     * Each resume starts the migration status and text fetches and the zone request before the
     * picker listener is attached, and posts ClearEvent and a request for ongoing parkings.
     * Without a vehicle in parkingState the stored customer connection is dropped and the switch
     * row reset. The pending migration link is handled last, after the status fetch has already
     * been started.
     */
    override fun onResume() {
        super.onResume()
        fetchMigrationStatus(shouldFetchMigrationStatus)
        fetchMigrationTexts(true)
        postZoneEvent()
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).setOnTimeChangedListener(timePickerListener)
        postEvent(ClearEvent())
        // The ongoing parkings, for the double-parking warning.
        postEvent(RequestOngoingParkingsEvent())
        if (parkingState.vehicle == null) {
            parkingState.customerConnectionInfo = null
            updateCompanySwitch()
        }

        subscribeToLocation()

        // A link saved by onActivityResult is opened here, and at most once, since it is cleared right after.
        pendingMigrationLink?.let {
            context?.let { c ->
                browserLauncher.openUri(c, it)
            }
            pendingMigrationLink = null
            shouldFetchMigrationStatus = false
        }
    }

    /**
     * Persists the session state each time the fragment stops, so changes made while visible are
     * kept.
     */
    override fun onStop() {
        super.onStop()
        parkingState.save()
    }

    /**
     * Any result code other than RESULT_OK, a missing extra or another request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppUtils.logDebug("StartParkingFragment", "onActivityResult : $requestCode : $resultCode")
        when (requestCode) {
            // The link is kept for onResume to open instead of being opened here.
            501 -> if (resultCode == Activity.RESULT_OK) {
                val link = data?.getStringExtra("EXTRA_MIGRATION_LINK")
                if (link != null) {
                    pendingMigrationLink = Uri.parse(link)
                }
            }
            401 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.getParcelableExtra<Zone>("zone_search_activity_arg_zone")?.let { zone ->
                        AppUtils.logDebug("StartParkingFragment", "Result code ok. Setting zone: ${zone.zoneCode}")
                        // setZone runs before storeServiceFee, as in onZoneSelectedEvent.
                        setZone(zone)
                        storeServiceFee(zone)
                    }
                }
            }
        }
    }

    /**
     * All setup is skipped when there is no context. Click listeners come first, then the vehicle
     * and zone are restored from parkingState, then the button, picker and switch listeners are
     * set, and last the Rx streams are subscribed, each bound to the fragment's lifecycle.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { c ->
            addMigrationBannerClickListener()
            addMigratedZoneClickListeners()
            addVehicleSelectListener()

            // Keeps parkingState.isLongTerm in step with the switch, including changes made by
            // resetTimePicker.
            view.findViewById<SwitchCompat>(R.id.longTermSwitch).setOnCheckedChangeListener { _, checked ->
                setLongTermEnabled(checked)
            }
            // setVehicle runs before setZone, so setZone's check on parkingState.vehicle already
            // sees the restored vehicle.
            setVehicle(parkingState.vehicle)
            // Gives the picker the local zone field, which may still be null here; setZone below
            // passes the restored zone to the picker again.
            view.findViewById<TimePicker>(R.id.startParkingTimePicker).setZone(zone)
            addZoneSelectListener()

            // setZone compares against the local field, so when that already equals the restored
            // zone the refresh branch is skipped and only the subject, the picker zone and the
            // picker state are updated.
            setZone(parkingState.zone)

            // The tap is logged before any check, so failed attempts are counted as well.
            view.findViewById<Button>(R.id.startParkingButton).setOnClickListener {
                analytics.logEvent(analyticsEvents.startParkingStartTapped())
                startParkingClicked()
            }

            view.findViewById<Button>(R.id.emailCustomerAddCreditButton).setOnClickListener(this)

            // Returns false so the picker still handles the touch; the toast is only a hint shown
            // when no vehicle is chosen.
            view.findViewById<TimePicker>(R.id.startParkingTimePicker).setOnTouchListener { _, _ ->
                if (parkingState.vehicle == null) {
                    Toast.makeText(c, R.string.choose_car, Toast.LENGTH_SHORT).show()
                }
                false
            }

            // Only the picker is put into long-term mode here; the long-term switch itself is not
            // set.
            if (parkingState.isLongTerm) {
                view.findViewById<TimePicker>(R.id.startParkingTimePicker).setLongTerm(true)
            }

            // The switch is set from the stored state before this fragment becomes its listener,
            // so restoring it does not run onCheckedChanged.
            view.findViewById<SwitchCompat>(R.id.companySwitch).isChecked = parkingState.hasCustomerConnection
            updateCompanySwitch()
            view.findViewById<SwitchCompat>(R.id.companySwitch).setOnCheckedChangeListener(this)

            // companyParking starts out mirroring the stored customer-connection state when the
            // view is set up.
            parkingState.isCompanyParking = parkingState.hasCustomerConnection

            parkingState.vehicle?.let { v ->
                parkingState.regNumber = v.regnum
            }

            refreshPickerState()

            // Sends each migration status to analytics as the Migration Status user property.
            migrationStatusUserProperty
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigrationStatusPropertyFailureLogger,
                    onNext = { migrationStatus: String ->
                        analytics.setUserProperty("Migration Status", migrationStatus)
                    }
                )

            // Reports each migrated zone code that passes the filters of activeZoneCodeObservable.
            activeZoneCodeObservable
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneCodeFailureLogger,
                    onNext = { code ->
                        migrationAnalytics.trackZoneInactiveViewed(code)
                    }
                )

            migratedZoneActive
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneViewFailureLogger,
                    onNext = { isActive ->
                        setMigratedZoneVisible(isActive)
                    }
                )

            // distinctUntilChanged skips setting the same visibility again when either source
            // re-emits without changing the result.
            zoneTransferButtonVisibility
                .distinctUntilChanged()
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = ZoneTransferVisibilityFailureLogger,
                    onNext = { visibility ->
                        view.findViewById<Button>(R.id.migratedZoneTransferToEPButton).visibility = visibility
                    }
                )

            // Applies the StatusItem: title, visibility, and then background, text color and arrow
            // color, each only when the item provides it, so a null keeps the previous styling.
            // The icon shows when the item is read-only, and the arrow animates only while the
            // item is highlighted.
            migrationBannerViewState
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigrationBannerStateFailureLogger,
                    onNext = { item: StatusItem ->
                        AppUtils.logDebug("StartParkingFragment", "Setting up migration banner view state: ${item::class.simpleName} with title: ${item.title}")
                        view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).setText(item.title, false)
                        view.findViewById<LinearLayout>(R.id.startParkingMigrationBanner).visibility = item.getVisibility()
                        item.getBackgroundRes()?.let { resId ->
                            view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).background = ContextCompat.getDrawable(c, resId)
                        }
                        item.getTextColor()?.let { resId ->
                            view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).setTextColor(resId)
                        }
                        item.getHintColor()?.let { resId ->
                            view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).setArrowColorResFilter(resId)
                        }
                        view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).setIconVisible(item.isReadOnly())
                        if (item.isHighlighted()) {
                            view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).startArrowAnimation()
                        } else {
                            view.findViewById<FormTextView>(R.id.startParkingMigrationBannerText).stopArrowAnimation()
                        }
                    }
                )

            // Applied on each emission, including the current value replayed at subscription.
            migratedZoneTextsSubject
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneTextsFailureLogger,
                    onNext = { texts -> applyMigratedZoneTexts(texts) }
                )

            migratedZoneNewZoneTextObservable
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneNewZoneTextFailureLogger,
                    onNext = { text ->
                        view.findViewById<TextView>(R.id.migratedZoneNewZoneText).text = text
                    }
                )

            migratedZoneNewZoneVisibilityObservable
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneNewZoneVisibilityFailureLogger,
                    onNext = { visibility ->
                        view.findViewById<TextView>(R.id.migratedZoneNewZoneText).visibility = visibility
                    }
                )

            migratedZoneOpenEPButtonTextObs
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigratedZoneOpenButtonTextFailureLogger,
                    onNext = { text ->
                        view.findViewById<Button>(R.id.migratedZoneOpenZoneInEPButton).text = text
                    }
                )

            // Each emission starts a new network check, whose answer goes to migratableSubject.
            fetchMigrationCheck
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigrationCheckFailureLogger,
                    onNext = {
                        requestMigrationCheck()
                    }
                )

            // Shows the confirmation at most once per view, since the stream completes after its
            // first item.
            showMigrationConfirmationObservable
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = MigrationConfirmationFailureLogger,
                    onNext = {
                        showMigrationConfirmationDialog(it)
                    }
                )
        }
    }

    /**
     * Same steps as a 401 result in onActivityResult: the zone is set first, then the fee is
     * computed from it.
     */
    @Subscribe
    fun onZoneSelectedEvent(zoneSelection: ZoneSelectionEvent) {
        setZone(zoneSelection.zone)
        storeServiceFee(zoneSelection.zone)
    }

    /**
     * Updates the vehicle row and local field only; parkingState.vehicle is not written here.
     */
    @Subscribe
    fun onVehicleSelectedEvent(vehicleEvent: VehicleEvent) {
        setVehicle(vehicleEvent.vehicle)
    }

    /**
     * After a parking starts, clears the time, long-term mode and outlet choice, keeping the
     * vehicle and zone for the next parking.
     */
    @Subscribe
    fun onStartParkingSuccess(startParkingEvent: ParkingVehicleEvent) {
        resetTimePicker()
        parkingState.evcOptionId = null
        // Reset overlay sign
        requireView().findViewById<EVCView>(R.id.evcLayout).hideOverlay()

        refreshPickerState()
    }

    /**
     * Code 51 shows the server message with an action; 404 on a zone path clears the zone
     * selection and shows a zone-not-found message; every other error shows the server message
     * under the generic title. Apart from that, when the event's message contains "customer" the
     * company switch row is refreshed, even if the event has no error object.
     */
    @Subscribe
    fun onApiError(apiErrorEvent: ApiErrorEvent) {
        apiErrorEvent.error?.let { error ->
            when (error.errorCode) {
                51 -> {
                    showErrorWithAction(
                        error.errorMessageUser
                    )
                }
                404 -> {
                    if (apiErrorEvent.messageContains("zone/")) {
                        resetSelection()
                        showErrorFromResources(
                            R.string.zone_not_found_title,
                            R.string.zone_not_found_message
                        )
                    } else {
                        val title = getString(R.string.error_message_title)
                        showErrorDialog(title, error.errorMessageUser)
                    }
                }
                else -> {
                    val title = getString(R.string.error_message_title)
                    showErrorDialog(title, error.errorMessageUser)
                }
            }
        }
        if (apiErrorEvent.messageContains("customer")) {
            updateCompanySwitch()
        }
    }

    /**
     * The connection info is stored first. When a cell or regnum connection exists, the found
     * dialog shows only once while isConfirmed is false. With no connection during company parking
     * that is not extended, only the switch row is refreshed; otherwise a no-connection dialog
     * with a read-more button is shown.
     */
    @Subscribe
    fun onCheckCustomerConnectionSuccessEvent(connectionInfoEvent: ConnectionInfoEvent) {
        parkingState.customerConnectionInfo = connectionInfoEvent.connectionInfo

        if (connectionInfoEvent.connectionInfo.isCellConnectionExists() || connectionInfoEvent.connectionInfo.isRegnumConnectionExists()) {
            // A cell connection wins over a regnum connection for both the type label and the
            // customer name.
            val customerConnectionName = getString(if (connectionInfoEvent.connectionInfo.isCellConnectionExists()) R.string.connection_type_mobile_number else R.string.connection_type_regnumber)
            val customerName = if (connectionInfoEvent.connectionInfo.isCellConnectionExists()) connectionInfoEvent.connectionInfo.cellCustomerName else connectionInfoEvent.connectionInfo.regnumCustomerName
            val message = getString(R.string.customer_connection_found, customerConnectionName, customerName)

            if (!parkingState.isConfirmed) {
                val title = getString(R.string.customer_connection_found_title)
                // The read-more button is offered unless both connection types exist.
                showConfirmDialog(title, message, connectionInfoEvent.connectionInfo.isRegnumConnectionExists() && connectionInfoEvent.connectionInfo.isCellConnectionExists())
                parkingState.isConfirmed = true
            }
        } else if (parkingState.isCompanyParking && !parkingState.isExtended) {
            updateCompanySwitch()
            return
        } else {
            val title = getString(R.string.no_customer_connection_found_title)
            val message = getString(R.string.no_customer_connection_found)
            showConfirmDialog(title, message, false)
        }

        updateCompanySwitch()
    }

    /**
     * Reacts only to the company switch. The vehicle is captured before onCompanySwitchChanged
     * runs; isCompanyParking then takes the state passed to this call and isExtended becomes true,
     * both written after onCompanySwitchChanged returns.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.companySwitch) {
            val vehicleBefore = parkingState.vehicle

            onCompanySwitchChanged(isChecked)

            parkingState.isCompanyParking = isChecked
            parkingState.isExtended = true

            vehicleBefore?.let { before ->
                parkingState.regNumber = before.regnum
            }
        }
    }

    /**
     * Only the add-credit button is routed here; it requests a web login to the payment target.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.emailCustomerAddCreditButton) {
            BusProvider.getBus().post(RequestWebLoginEvent(RequestWebLoginEvent.WebTarget.PAYMENT))
        }
    }

    /**
     * Forwards the zone restriction to the picker unchanged.
     */
    @Subscribe
    fun onNewZoneRestrictionEvent(zoneRestriction: ZoneRestrictionEvent) {
        requireView().findViewById<TimePicker>(R.id.startParkingTimePicker).setZoneRestriction(zoneRestriction.restriction)
    }

    /**
     * A null list counts as no ongoing parkings, which hides the double-park icon.
     */
    @Subscribe
    fun onOngoingParkings(parkingsEvent: ParkingListEvent) {
        parkings = parkingsEvent.parkings ?: emptyList()
        updateWarningDisplay()
    }

    /**
     * Payable null or false shows the email-customer panel in place of the start button, unless
     * the company switch is on; payable true always shows the start button. Example: payable false
     * with the switch off shows the panel, and with the switch on shows the start button.
     * paymentRequired is updated in every case for updateCompanySwitch.
     */
    @Subscribe
    fun onPaymentReceivedEvent(paymentEvent: PaymentEvent) {
        analytics.setUserProperty(
            "Payment Method",
            PaymentMethods.mapPaymentMethod(paymentEvent.payment.description)
        )

        val payable = paymentEvent.payment.payable

        paymentRequired = payable == null || !payable

        if (paymentEvent.payment.payable == null && !requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked) {
            updateEmailCustomerView()
        } else if (payable != null && !payable && !requireView().findViewById<SwitchCompat>(R.id.companySwitch).isChecked) {
            updateEmailCustomerView()
        } else {
            showStartButton()
        }
    }

    companion object {
        /**
         * Plain factory; no arguments are set on the new fragment.
         */
        fun create(): StartParkingFragment {
            return StartParkingFragment()
        }
    }

    /**
     * Unwraps the status from the response in fetchMigrationStatus before the status is handled.
     */
    internal object MigrationStatusExtractor : Function<MigrationStatusResponse, MigrationStatus> {

        override fun apply(response: MigrationStatusResponse): MigrationStatus {
            return response.getStatus()
        }
    }

    /**
     * Passes texts only when they carry a new-zone template, so the cast in
     * MigratedNewZoneTextMapper always receives a non-null value.
     */
    internal object MigratedNewZoneTextFilter : Predicate<MigratedZoneTexts> {

        override fun test(texts: MigratedZoneTexts): Boolean = texts.textNewZoneInEP != null
    }

    internal object MigratedNewZoneTextMapper : Function<MigratedZoneTexts, String> {

        override fun apply(texts: MigratedZoneTexts): String = texts.textNewZoneInEP as String
    }

    internal object ZoneTransferVisibilityMapper : Function<Pair<MigrationStatus, Boolean>, Int> {

        override fun apply(input: Pair<MigrationStatus, Boolean>) = visibilityFor(input)

        fun visibilityFor(pair: Pair<MigrationStatus, Boolean>): Int {
            val (status, isMigratable) = pair
            return when {
                status is MigrationStatus.Flagged -> View.VISIBLE
                status is MigrationStatus.NotStarted && isMigratable -> View.VISIBLE
                else -> View.GONE
            }
        }

    }

    internal object MigratedZoneStateFilter : Predicate<ZoneState> {

        override fun test(state: ZoneState): Boolean = state is ZoneState.Selected && state.zone.isMigrated
    }

    internal object EasyParkZoneCodeMapper : Function<ZoneState, Int?> {

        override fun apply(state: ZoneState): Int? = (state as ZoneState.Selected).zone.easyParkZoneCode
    }

    internal object ZoneCodeTextFormatter : Function<Pair<String, Int?>, String> {

        override fun apply(parts: Pair<String, Int?>) = formatText(parts)

        fun formatText(parts: Pair<String, Int?>): String {
            val template = parts.first
            val code = parts.second

            return if (template.isBlank() || code != null && code == -1) {
                ""
            } else {
                template.replace("[zonecode]", code!!.toString())
            }
        }
    }

    internal object TextVisibilityMapper : Function<String, Int> {

        override fun apply(text: String): Int = if (text != "") View.VISIBLE else View.GONE
    }

    /**
     * Pairs the zone template text (first) with the no-zone fallback (second) for
     * migratedZoneOpenEPButtonTextObs.
     */
    internal object ButtonTextsPairMapper : Function<MigratedZoneTexts, Pair<String?, String?>> {

        override fun apply(texts: MigratedZoneTexts): Pair<String?, String?> =
                Pair(texts.buttonOpenEasyPark, texts.buttonOpenEasyparkNoZone)
    }

    internal object MigratedZoneStateEventFilter : Predicate<ZoneState> {
        override fun test(state: ZoneState): Boolean = state is ZoneState.Selected && state.zone.isMigrated
    }

    internal object EasyParkZoneCodeExtractor : Function<ZoneState, Int?> {
        override fun apply(state: ZoneState): Int? = (state as ZoneState.Selected).zone.easyParkZoneCode
    }

    internal object ButtonTextSelector : Function<Pair<Pair<String?, String?>, Int?>, String> {

        override fun apply(input: Pair<Pair<String?, String?>, Int?>) = selectText(input)

        private fun selectText(input: Pair<Pair<String?, String?>, Int?>): String {
            val (buttonTexts, easyParkZoneCode) = input

            return when (easyParkZoneCode?.toString()) {
                "-1" -> buttonTexts.second
                else -> buttonTexts.first
            } ?: ""
        }
    }

    /**
     * Treats two statuses as equal when their stringProperty matches, so the banner ignores status
     * changes that leave that string the same.
     */
    private object MigrationStatusChangeComparator : BiPredicate<MigrationStatus, MigrationStatus> {
        override fun test(prev: MigrationStatus, curr: MigrationStatus): Boolean = prev.stringProperty() == curr.stringProperty()
    }

    /**
     * Picks the banner title by status: Flagged, DataSent and Finished use their own text, and any
     * other status or a missing text gives an empty title. StatusItem.create then builds the item
     * from the title and the status.
     */
    internal object BannerStateMapper : Function<Pair<MigrationBannerTexts?, MigrationStatus>, StatusItem> {

        override fun apply(input: Pair<MigrationBannerTexts?, MigrationStatus>) = buildBannerState(input)

        private fun buildBannerState(input: Pair<MigrationBannerTexts?, MigrationStatus>): StatusItem {
            val (texts, status) = input
            val title = when (status) {
                is MigrationStatus.Flagged -> texts?.bannerFlagged
                is MigrationStatus.DataSent -> texts?.bannerDataSent
                is MigrationStatus.Finished -> texts?.bannerFinished
                else -> null
            } ?: ""
            return StatusItem.create(title, status)
        }
    }

    internal object BannerStateChangeComparator : BiPredicate<StatusItem, StatusItem> {
        override fun test(prev: StatusItem, curr: StatusItem): Boolean =
                prev::class.simpleName == curr::class.simpleName && prev.title == curr.title
    }

    /**
     * The status string sent to analytics as a user property.
     */
    internal object MigrationStatusPropertyMapper : Function<MigrationStatus, String> {

        override fun apply(status: MigrationStatus): String = status.stringProperty()
    }

    /**
     * Error handlers for the lifecycle-bound streams in onViewCreated, each logging under the
     * fragment's tag with the stream's name. After onError a stream has ended, so the view it
     * drove keeps its last value.
     */
    internal object MigrationStatusPropertyFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migrationStatusUserProperty failed", it)
        }
    }

    internal object MigratedZoneCodeFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "showingMigratedZoneCode failed", it)
        }
    }

    internal object MigratedZoneViewFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "showMigratedZoneView failed", it)
        }
    }

    internal object ZoneTransferVisibilityFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "zoneTransferButtonVisibility failed", it)
        }
    }

    internal object MigrationBannerStateFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migrationBannerViewState failed", it)
        }
    }

    internal object MigratedZoneTextsFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneTextsSubject failed", it)
        }
    }

    internal object MigratedZoneNewZoneTextFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneNewZoneTextObservable failed", it)
        }
    }

    internal object MigratedZoneNewZoneVisibilityFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneNewZoneVisibilityObservable failed", it)
        }
    }

    internal object MigratedZoneOpenButtonTextFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneOpenEPTextObservable failed", it)
        }
    }

    internal object MigrationCheckFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "Observable failed", it)
        }
    }

    internal object MigrationConfirmationFailureLogger : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "Observable failed", it)
        }
    }
}
