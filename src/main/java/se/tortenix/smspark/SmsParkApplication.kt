/*
 * Starts the app process and then acts as a process-wide event subscriber. onCreate sets up
 * Firebase, Joda time, the notification channel, the database DAOs and the Koin graph. It then
 * takes its collaborators from Koin, builds the network controllers through setBaseUrl, migrates
 * legacy preferences, syncs vehicles and registers on both event buses. Parking results reach it
 * in two ways: controller callbacks through apiEventListener feed analytics, and @Subscribe
 * handlers keep alarms, stored locations and zone usage in step. logout wipes the stored user
 * state and resets analytics.
 */
package se.tortenix.smspark

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.multidex.MultiDexApplication
import com.squareup.leakcanary.LeakCanary
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.okhttp.OkHttpClient
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.functions.Predicate
import net.danlew.android.joda.JodaTimeAndroid
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.client.OkClient
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.alarm.AlarmSender
import se.tortenix.smspark.alarm.ParkingLocationStore
import se.tortenix.smspark.analytics.ActivityLifecycleTracker
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.ParkingError
import se.tortenix.smspark.analytics.AppUtils as AnalyticsAppUtils
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.controller.ParkingController
import se.tortenix.smspark.controller.RegistrationController
import se.tortenix.smspark.callback.StartParkingCallbackData
import se.tortenix.smspark.network.ParkServiceFactory
import se.tortenix.smspark.service.AppRegistrationService
import se.tortenix.smspark.service.ParkingApi
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.VehicleDao
import se.tortenix.smspark.database.ZoneDao
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.ApiErrorEvent2
import se.tortenix.smspark.event.ParkingParcelEvent
import se.tortenix.smspark.event.ParkingResponseParcelEvent
import se.tortenix.smspark.event.RequestOngoingParkingsEvent
import se.tortenix.smspark.event.ParkingVehicleEvent
import se.tortenix.smspark.event.RequestCachedZonesEvent
import se.tortenix.smspark.event.ResultEvent
import se.tortenix.smspark.event.ZoneSelectionEvent
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.event.ZonesEvent
import se.tortenix.smspark.event.payloads.AppCheckPayload
import se.tortenix.smspark.koin.KoinModule
import se.tortenix.smspark.koin.ParkingAdapterModule
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.manager.SourceResponse
import se.tortenix.smspark.manager.SourceResponseType
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.manager.prompt.EmailPrompt
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.ParkLogDaemon
import se.tortenix.smspark.util.PreferenceMigration
import se.tortenix.smspark.util.notification.NotificationHelper
import se.tortenix.smspark.util.preferences.AppPreferences
import se.tortenix.smspark.util.preferences.SharedAppPreferences
import se.tortenix.smspark.util.location.FusedLocationProvider
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class SmsParkApplication : MultiDexApplication() {

    companion object {
        private val TAG = SmsParkApplication::class.java.simpleName
    }

    /**
     * One bus instance is shared by this application, the controllers and parkLogDaemon;
     * registration on it decides which objects receive posted events.
     */
    private val bus: Bus = BusProvider.getBus()

    private lateinit var vehicleDataSource: VehicleDao
    private lateinit var zoneDataSource: ZoneDao

    /**
     * Obtained from Koin; its zoneSelectionMethod is read when a parking succeeds, and it is reset
     * and saved on logout.
     */
    private lateinit var parkingSession: ParkingSessionState

    private lateinit var preferencesManager: AppPreferences
    private lateinit var vehicleManager: VehicleRepository

    private lateinit var parkLogDaemon: ParkLogDaemon
    private lateinit var locationProvider: FusedLocationProvider
    private lateinit var analyticsLifecycleCallback: ActivityLifecycleTracker
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var eventFactory: AnalyticsEvents
    private lateinit var emailMissingAlertManager: EmailPrompt
    private lateinit var migrationManager: MigrationManager
    private lateinit var easyParkAnalyticsManager:EasyParkAnalyticsManager

    /**
     * Both controllers stay null until setBaseUrl succeeds, and each later successful call
     * replaces them.
     */
    private var registrationController: RegistrationController? = null
    private var parkingController: ParkingController? = null

    /**
     * Passed to every ParkingController that setBaseUrl builds. In onCreate, analyticsManager and
     * eventFactory are assigned before setBaseUrl, so these callbacks find them set.
     */
    private val apiEventListener: ParkingController.ParkingListener = object :
        ParkingController.ParkingListener {
        override fun onError(errorEvent: ApiErrorEvent2) {
            trackApiError(errorEvent)
        }

        override fun onParkingAltered(data: StartParkingCallbackData) {
            trackParkingChange(data);
        }
    }

    /**
     * Returns true once both controllers are built and registered on the bus. A null baseUrl falls
     * back to the built-in endpoint. On any exception it returns false, shows a toast and blanks
     * the stored debugUrl.
     */
    fun setBaseUrl(baseUrl: String?): Boolean {
        try {
            val url: String = baseUrl ?: "https://api.service.example/rest/v2/"
            Uri.parse(url)
            ParkServiceFactory.initialize(this, url)
            val newRegistrationController =
                RegistrationController(
                    createRegService(
                        url
                    ), bus
                )
            val newParkingController =
                ParkingController(
                    createParkingService(url),
                    bus,
                    apiEventListener
                )
            // Both fields are assigned together below, so a non-null registrationController implies
            // a non-null parkingController. Unregistering first keeps two controllers from
            // receiving the same bus events.
            if (registrationController != null) {
                bus.unregister(registrationController!!)
                bus.unregister(parkingController!!)
            }
            // The old controllers are unregistered before the new ones are stored, so the fields
            // always point at the controllers that are currently registered.
            parkingController = newParkingController
            registrationController = newRegistrationController
            bus.register(newParkingController)
            bus.register(newRegistrationController)
            // Announce the newly built parking service, also to subscribers that register later
            EventBus.getDefault().postSticky(ResultEvent(createParkingService(url)))
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse uri", e)
            Toast.makeText(this, "Failed to set base url", Toast.LENGTH_SHORT).show()
            // onCreate treats an empty debugUrl as unset, so the next start uses the default
            // endpoint instead of the value that failed.
            SharedAppPreferences.requireInstance().debugUrl = ""
        }
        return false
    }

    fun migrateLegacyPreferences() {
        PreferenceMigration.migrateLegacyPreferences(this, vehicleDataSource)
    }

    /**
     * Only writes the developer message and the error code to the debug log; it records no
     * analytics.
     */
    @Subscribe
    fun onApiError(event: ApiErrorEvent) {
        val error = event.error
        AppUtils.logDebug(TAG, "ApiError message: " + error.errorMessageDev)
        AppUtils.logDebug(TAG, "ApiError code: " + error.errorCode)
    }

    /**
     * Lets through only emissions whose sourceType is NETWORK, so syncNetworkVehicles ignores
     * results that did not come from the server.
     */
    private object NetworkVehicleFilter : Predicate<SourceResponse<List<Vehicle>>> {

        override fun test(response: SourceResponse<List<Vehicle>>): Boolean {
            return response.sourceType == SourceResponseType.NETWORK
        }
    }

    /**
     * Builds a Retrofit RestAdapter over an OkHttp client. The interceptor runs on every request,
     * so the user agent and locale language are read fresh each time.
     */
    private fun createRegService(baseUrl: String): AppRegistrationService {
        val client = OkHttpClient();

        val headers = RequestInterceptor { request ->
            request.addHeader("x-user-agent", AppUtils.getUserAgent())
                request.addHeader("Accept-Language", AppUtils.getLocaleLanguage(resources))
        }

        val adapter = RestAdapter.Builder()
            .setEndpoint(baseUrl)
            .setRequestInterceptor(headers)
            .setClient(OkClient(client))
            .build()

        return adapter.create(AppRegistrationService::class.java)
    }

    /**
     * Uses the same headers as the registration service and also appends app_code as a query
     * parameter. It is read from SharedAppPreferences on each request, so a code stored later is
     * used without rebuilding the service.
     */
    private fun createParkingService(baseUrl: String): ParkingApi {
        val headers = RequestInterceptor { request ->
            request.addHeader("x-user-agent", AppUtils.getUserAgent())
            request.addHeader("Accept-Language", AppUtils.getLocaleLanguage(resources))
            request.addQueryParam("app_code", SharedAppPreferences.requireInstance().appCode)
        }

        val adapter = RestAdapter.Builder()
            .setEndpoint(baseUrl)
            .setRequestInterceptor(headers)
            .build()

        return adapter.create(ParkingApi::class.java)
    }

    /**
     * Turns the server's user-facing message into a ParkingError for the start-parking-failed
     * event. When apiError is null, errorMsg is null and neither equals check matches, so the else
     * branch records ParkingServerMessage("Unknown").
     */
    private fun trackApiError(errorEvent: ApiErrorEvent2) {
        var trackingEvent: ParkingError

        val errorMsg = if (errorEvent.apiError != null) {
            errorEvent.apiError!!.errorMessageUser
        } else {
            null
        }

        // Known server messages are matched ignoring case
        when {
            "Fler parkeringar från samma kund tillåts ej.".equals(errorMsg, ignoreCase = true) ||
                    "More parkings for the same customer is not allowed.".equals(errorMsg, ignoreCase = true) -> {
                trackingEvent = ParkingError.ParkingMaxActive
            }
            "Det finns redan en pågående parkering med samma regnummer på vald zon.".equals(errorMsg, ignoreCase = true) ||
                    "An ongoing parking for the same vehicle already exist at the selected zone.".equals(errorMsg, ignoreCase = true) -> {
                trackingEvent = ParkingError.ParkingAlreadyActive
            }
            else -> {
                // Any unmatched message, for example a new server wording, is recorded verbatim.
                trackingEvent = ParkingError.ParkingServerMessage(errorMsg ?: "Unknown")
            }
        }

        analyticsManager.logEvent(
            eventFactory.startParkingFailed(
                trackingEvent
            )
        )
    }

    /**
     * Logs two success events from the same data, both tagged with the zone selection method that
     * led to this parking. The method is then set to LAST_USED, so a following parking without a
     * fresh selection is attributed to LAST_USED. Reading it must come before that overwrite.
     */
    private fun trackParkingChange(data: StartParkingCallbackData) {
        analyticsManager.logEvent(
            eventFactory.startParkingSuccess(
                isCompanyParking = data.isCompanyParking,
                parking = data.parking,
                latestZoneSelectionMethod = parkingSession.zoneSelectionMethod
            )
        )

        analyticsManager.logEvent(
            eventFactory.parkingSuccessful(
                isCompanyParking = data.isCompanyParking,
                parking = data.parking,
                latestZoneSelectionMethod = parkingSession.zoneSelectionMethod
            )
        )

        parkingSession.zoneSelectionMethod = ZoneSelectionMethod.LAST_USED
    }

    /**
     * Sets analytics user properties describing the device and account once per start; called at
     * the end of onCreate, after analyticsManager, preferencesManager and emailMissingAlertManager
     * are assigned.
     */
    private fun trackStartupState() {
        // Smart Watch - Evaluate existing connected watch applications

        val watchCompanionInstalled = AnalyticsAppUtils.hasWearableApp(this)
        analyticsManager.setUserProperty("Has Smart Watch", watchCompanionInstalled)

        // Font Size Settings - Evaluate the font settings applied to the app
        val scale: Float = this.resources.configuration.fontScale
        // A fontScale of 1.15 gives "Larger", 0.85 gives "Smaller", and exactly 1.0 gives
        // "Default".
        val fontSize = when {
            scale > 1 -> {
                "Larger"
            }
            scale < 1 -> {
                "Smaller"
            }
            else -> {
                "Default"
            }
        }
        analyticsManager.setUserProperty("Preferred Font Size", fontSize)

        //Notification Alerts - Evaluate the notification status for the application
        // Check App Notification Settings: Is notifications enabled for the app?
        val areNotificationsEnabled: Boolean =
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        analyticsManager.setUserProperty("Has Notification Alerts Enabled", areNotificationsEnabled)


        // OS Version - Evaluate the device OS version
        val androidVer = Build.VERSION.SDK_INT
        analyticsManager.setUserProperty("OS Major Version", androidVer)


        // E-Mail Address - Evaluate the status for the email alerts
        val isEmailDefined = emailMissingAlertManager.hasEmail()
        // Empty userEmc together with an empty socialSecurityNumber counts as logged out (null). A
        // non-empty userEmc wins even when a socialSecurityNumber is also stored.
        val accountType = when {
            preferencesManager.userEmc.length == 0 && preferencesManager.socialSecurityNumber.length == 0 -> {
                null
            }
            preferencesManager.userEmc.length > 0 -> {
                "E-Mail: AccountType"
            }
            else -> {
                "Social Security Number"
            }
        }
        // Only the logged-out branch touches Migration Status; for a logged-in user that property
        // is left as it was.
        if (accountType != null) {
            analyticsManager.setUserProperty(
                "Has Email",
                isEmailDefined
            )
            analyticsManager.setUserProperty("Account Type", accountType)
        } else {
            analyticsManager.removeUserProperty("Has Email")
            analyticsManager.removeUserProperty("Account Type")
            analyticsManager.setUserProperty(
                "Migration Status",
                MigrationStatus.LoggedOut.stringProperty()
            )
        }

        // EasyPark Installation - Evaluate the status for EasyPark app installed
        val easyParkInstalled = AppUtils.isPackageInstalled(this, "net.easypark.android")
        analyticsManager.setUserProperty("Has EasyPark App", easyParkInstalled)

    }

    /**
     * Clears stored preferences, the email prompt state, the parking session, the cached zones and
     * vehicles, and the migration state, then blanks the Crashlytics user id. The logged-out event
     * is logged before analyticsManager.reset(), and the user properties are changed after that
     * reset.
     */
    fun logout() {

        SharedAppPreferences.requireInstance().clear()

        emailMissingAlertManager.clearPreferences()

        // The session is saved right after reset so that the stored copy is the reset state.
        parkingSession.reset()
        parkingSession.save()

        zoneDataSource.deleteAll()
        vehicleDataSource.deleteAll()

        migrationManager.clear()

        // A failure here is only printed, so the analytics steps below still run.
        try {
            FirebaseCrashlytics.getInstance().setUserId("");
        } catch (e: Exception) {
            e.printStackTrace()
        }

        analyticsManager.logEvent(eventFactory.commonLoggedOut())

        analyticsManager.reset()
        analyticsManager.removeUserProperty("Account Type");
        analyticsManager.removeUserProperty("Payment Method");
        analyticsManager.removeUserProperty("Has Email");
        analyticsManager.setUserProperty(
            "Migration Status",
            MigrationStatus.LoggedOut.stringProperty()
        )
        easyParkAnalyticsManager.reset();
    }

    /**
     * Hands both DAOs to the session. It needs vehicleDataSource, zoneDataSource and
     * parkingSession to be assigned first, as they are in onCreate.
     */
    private fun connectSessionDataSources() {
        parkingSession.loadFromSources(vehicleDataSource, zoneDataSource)
    }

    /**
     * Skipped when appCode is null or empty, since TextUtils.isEmpty covers both. Errors are
     * swallowed by the empty onError, and only network-sourced responses reach onNext, where the
     * vehicle count is logged.
     */
    private fun syncNetworkVehicles() {
        if (!TextUtils.isEmpty(SharedAppPreferences.requireInstance().appCode)) {
            vehicleManager.loadVehicles()
                .filter(NetworkVehicleFilter)
                .subscribeBy(
                    onError = { },
                    onNext = { response ->
                        val vehicles = response.value
                        if (vehicles != null) {
                            Log.d(TAG, "Cached ${vehicles.size} vehicles from server.")
                        } else {
                            Log.d(TAG, "Failed to cached vehicles from server.")
                        }
                    })
        }
    }

    /**
     * The order of steps matters: the DAOs and Koin come before the session, the analytics objects
     * come before setBaseUrl, migration comes before the vehicle manager, and bus registration
     * comes last.
     */
    override fun onCreate() {
        super.onCreate()

        // In the leak analyzer process onCreate stops here, so none of the lateinit fields are
        // assigned in that process.
        if (LeakCanary.isInAnalyzerProcess(this)) return
        LeakCanary.install(this)

        FirebaseApp.initializeApp(this)

        JodaTimeAndroid.init(this)

        val notificationHelper = NotificationHelper();
        notificationHelper.setupNotificationChannel(this);

        // Both DAOs share the single writable database from the helper.
        val databaseHelper = SmsparkDatabaseHelper.getInstance(this)
        val database = databaseHelper.writableDatabase

        vehicleDataSource = VehicleDao(database)
        zoneDataSource = ZoneDao(database)

        startKoin {
            androidContext(this@SmsParkApplication)
            modules(listOf(KoinModule.koinModule, ParkingAdapterModule.koinModule))
        }

        parkingSession = get()

        connectSessionDataSources()

        analyticsManager = get()

        eventFactory = get()

        preferencesManager =
            get()

        // Runs on every start, so stored parking durations never outlive the process.
        preferencesManager.clearParkingDurations()

        parkLogDaemon = get()

        locationProvider = get()

        analyticsLifecycleCallback = get()

        emailMissingAlertManager = get()


        Handler(Looper.getMainLooper())

        // The stored debug url is used when one is set, else the default url
        val debugUrl = preferencesManager.debugUrl
        // A null or empty debugUrl selects the default endpoint; any other stored value is tried,
        // and setBaseUrl clears it if it fails.
        setBaseUrl(if (debugUrl.isNullOrEmpty()) "https://api.service.example/rest/v2/" else debugUrl)

        // The old app's preferences move in first, so the vehicle manager's one-time upload reads their vehicles.
        migrateLegacyPreferences()

        vehicleManager =
            get()

        migrationManager =
            get()

        easyParkAnalyticsManager =
            get()

        // Runs only after vehicleManager is assigned above, because syncNetworkVehicles uses it.
        syncNetworkVehicles()

        // parkLogDaemon is registered on both the greenrobot EventBus and the Otto bus, so it
        // receives events posted on either.
        EventBus.getDefault().register(parkLogDaemon)

        bus.register(parkLogDaemon)
        // This object is registered only after every field is set; its handlers receive events
        // posted from here on.
        bus.register(this)

        registerActivityLifecycleCallbacks(analyticsLifecycleCallback)

        trackStartupState()

    }

    /**
     * Triggered by an app registration check; runs the vehicle sync again, which proceeds if an
     * appCode is now stored.
     */
    @Subscribe
    fun onAppRegCheckSyncVehicles(event: AppCheckPayload) {
        syncNetworkVehicles()
    }

    /**
     * On Oreo or later every alarm is cancelled; on older versions only this parking's alarms are
     * cancelled.
     */
    @Subscribe
    fun onParkingTerminatedEvent(event: ParkingResponseParcelEvent) {
        val parking = event.parking
        if (AppUtils.isOreoOrLater()) {
            AlarmSender.cancelAllAlarms(this)
        } else {
            AlarmSender.cancelParkingAlarms(this, parking)
        }
    }

    /**
     * The zones are read on a new thread so the database query stays off the posting thread. The
     * result is posted sticky, so a subscriber that registers later still receives the latest
     * list.
     */
    @Subscribe
    fun onRequestCachedZonesEvent(event: RequestCachedZonesEvent) {
        Thread(object : Runnable {
            override fun run() {
                val zones = zoneDataSource.all
                EventBus.getDefault().postSticky(ZonesEvent(zones, true))
            }
        }).start()
    }

    /**
     * Asks for the ongoing parkings to be refreshed and then schedules this parking's alarms,
     * before it tries to record the location.
     */
    @Subscribe
    fun onStartParkingSuccessEvent(event: ParkingVehicleEvent) {
        bus.post(RequestOngoingParkingsEvent())
        val parking = event.parking
        AlarmSender.scheduleParkingAlarms(this, parking)
        val parkingNumber = parking.number
        // The location is stored under the parking number. If there is no current
        // fix, nothing is saved.
        val locationStore = ParkingLocationStore(parkingNumber, this)
        val location = locationProvider.getLocation()
        if (location != null) {
            locationStore.saveLocation(location)
        }
    }

    /**
     * The controller's result of a stop-time change: the parking's alarms are set again for its new
     * end.
     */
    @Subscribe
    fun onParkingExtendedEvent(event: ParkingParcelEvent) {
        val parking = event.parking
        AlarmSender.cancelParkingAlarms(this, parking)
        AlarmSender.scheduleParkingAlarms(this, parking)
    }

    /**
     * A null zone does nothing. Otherwise the zone is marked as a favorite, stamped and saved on a
     * new thread, so the database write does not block the posting thread.
     */
    @Subscribe
    fun onZoneSelectedEvent(event: ZoneSelectionEvent) {
        val zone = event.zone
        if (zone != null) {
            AppUtils.logDebug(TAG, "Zone selected _ " + zone.zoneCode)
            Thread(object : Runnable {
                override fun run() {
                    zone.setIsFavorite(true)
                    // The stamp is in whole seconds: 1,700,000,000,123 ms becomes 1,700,000,000,
                    // which fits in an Int.
                    zone.lastUsedTimestamp = (DateTime().millis / 1000).toInt()
                    zoneDataSource.save(zone)
                }
            }).start()
            return
        }
    }
}
