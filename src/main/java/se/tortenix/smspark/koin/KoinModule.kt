/*
 * Declares the app's Koin dependency graph as one module of singletons, each built lazily the
 * first time something asks for its type. Each get() inside a definition is resolved by type from
 * this same graph, so every constructor dependency must be registered here or in another loaded
 * module. Several definitions are exposed under an interface through bind or an explicit type, so
 * callers depend on the interface. Two definitions call static initialisers before constructing,
 * and that order matters.
 */
package se.tortenix.smspark.koin

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import tracking.analytics.service.AnalyticsTracker
import tracking.analytics.firebase.FirebaseAnalyticsTracker
import org.koin.dsl.bind
import org.koin.dsl.module
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.analytics.CombinedAnalyticsManager
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.analytics.ActivityLifecycleTracker
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.EventNameFormatter
import se.tortenix.smspark.analytics.PreferencesStore
import se.tortenix.smspark.analytics.SharedPreferencesStore
import se.tortenix.smspark.manager.EasyParkMigrationManager
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.manager.MigrationPrefs
import se.tortenix.smspark.manager.SharedPrefsMigrationPrefs
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.manager.prompt.EmailPreferences
import se.tortenix.smspark.manager.prompt.EmailPrompt
import se.tortenix.smspark.manager.prompt.EmailPromptManager
import se.tortenix.smspark.manager.prompt.RxEmailPreferences
import se.tortenix.smspark.manager.vehiclemanager.CombinedVehicleManager
import se.tortenix.smspark.manager.vehiclemanager.LocalVehicleManager
import se.tortenix.smspark.manager.vehiclemanager.RemoteVehicleManager
import se.tortenix.smspark.map.ClusterOptions
import se.tortenix.smspark.map.DefaultClusterOptions
import se.tortenix.smspark.network.ParkServiceFactory
import se.tortenix.smspark.util.ParkLogDaemon
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.browser.WebBrowser
import se.tortenix.smspark.util.pdf.DefaultPdfOpener
import se.tortenix.smspark.util.pdf.PdfOpener
import se.tortenix.smspark.util.preferences.AppPreferences
import se.tortenix.smspark.util.preferences.SharedAppPreferences
import se.tortenix.smspark.util.location.FusedLocationProvider
import se.tortenix.smspark.util.location.LocationProvider

class KoinModule {

    companion object {

        /**
         * Kept in the companion object so startup code can pass KoinModule.koinModule to Koin
         * without creating a KoinModule instance.
         */
        val koinModule = module {

            // initialize runs before the constructor, so the static setup is done by the time the
            // instance exists; bind makes AppPreferences and SharedAppPreferences resolve to this
            // one object.
            single {
                SharedAppPreferences.initialize(get())
                SharedAppPreferences(get())
            } bind AppPreferences::class

            single { ParkingSessionState(get()) }
            single { AnalyticsEvents(get(), get()) }
            single { AnalyticsTracker(get(), get(), "YOUR_ANALYTICS_API_KEY") }
            single { FirebaseAnalyticsTracker(FirebaseAnalytics.getInstance(get()), EventNameFormatter()) }
            // The tracker list pairs each tracker with a flag read by CombinedAnalyticsManager.
            // Exceptions passed to the error logger are sent to Crashlytics; only the exception is
            // recorded, not the tag.
            single<AnalyticsManager> { CombinedAnalyticsManager(listOf(get<FirebaseAnalyticsTracker>() to false, get<AnalyticsTracker>() to true), object : CombinedAnalyticsManager.ErrorLogger {
                override fun log(tag: String, e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }) }

            single { WebBrowser(get()) }
            single { VehicleIcons(get()) }
            // Registered only as PdfOpener, so asking Koin for DefaultPdfOpener directly finds no
            // definition.
            single<PdfOpener> { DefaultPdfOpener(get()) }
            // bind lets LocationProvider and FusedLocationProvider both resolve to this single
            // instance.
            single { FusedLocationProvider(get()) } bind LocationProvider::class
            single { ParkLogDaemon(get(), get(), get()) }

            single<ClusterOptions> { DefaultClusterOptions() }

            // Repository
            single {
                // init has to come before getInstance below, since the repository takes the
                // instance RemoteVehicleManager holds at that moment.
                RemoteVehicleManager.init(ParkServiceFactory.getService())
                // LocalVehicleManager is built inline rather than registered, so only this
                // repository holds it. bind exposes the same combined manager as
                // VehicleRepository.
                CombinedVehicleManager(get(),
                    get(),
                    LocalVehicleManager(get()),
                    RemoteVehicleManager.getInstance(),
                    get())
            } bind VehicleRepository::class

            single { ActivityLifecycleTracker(get(), get()) }

            single<EmailPreferences> { RxEmailPreferences(get()) }
            single<EmailPrompt> { EmailPromptManager(get(), get(), get()) }
            single<MigrationPrefs> { SharedPrefsMigrationPrefs(get()) }
            single<MigrationManager> {
                // The park service comes straight from ParkServiceFactory rather than through
                // Koin, as in the repository definition above.
                EasyParkMigrationManager(get(), ParkServiceFactory.getService(), get())
            }

            single<PreferencesStore> { SharedPreferencesStore(get()) }

            // MixpanelAPI.getInstance runs only when EasyParkAnalyticsManager is first requested,
            // not when the module loads.
            single { EasyParkAnalyticsManager(
                MixpanelAPI.getInstance(get(), "YOUR_MIXPANEL_TOKEN"),
                get())
            }
        }
    }
}
