/*
 * Combines a local and a remote VehicleRepository into one: reads come from the local store, the
 * network, or both in turn, and network results are written back locally. Every public operation
 * except saveVehicles first waits on initialUploadReady, so no remote call starts until the
 * one-time migration started in init has set the persisted flag. After loads and registrations,
 * the shared parking session's vehicle is replaced when its regnum matches, and it is cleared
 * after a matching delete.
 */
package se.tortenix.smspark.manager.vehiclemanager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.manager.SourceResponse
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.SourceType
import se.tortenix.smspark.util.preferences.SharedAppPreferences

class CombinedVehicleManager(private val parkingSession: ParkingSessionState, context: Context, private val localVehicleManager: VehicleRepository,
                             private val remoteVehicleManager: VehicleRepository, analyticsManager: AnalyticsManager
) : VehicleRepository {


    /**
     * Private preferences file; here it holds only the upload flag.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_VEHICLE_MANAGER, Context.MODE_PRIVATE)

    private val rxPreferences: RxSharedPreferences = RxSharedPreferences.create(preferences)
    /**
     * Persisted and false by default. migrateLocalVehicles sets it true after its first attempt,
     * whether it uploaded, skipped or failed, so the migration runs at most once across restarts.
     */
    val initialUploadFinished: Preference<Boolean> = rxPreferences.getBoolean(INITIAL_VEHICLE_UPLOAD_FINISHED, false)

    // Emits once, as soon as the initial vehicle upload has finished
    private val initialUploadReady: Observable<Boolean> = initialUploadFinished.asObservable().filter { it }.take(1)

    init {
        val vehicleDatabaseHelper = SmsparkDatabaseHelper.getInstance(context)
        // The returned database is discarded; the call is made only for its side effect on the
        // helper.
        vehicleDatabaseHelper.writableDatabase

        // The subscription is not kept and errors are only logged. The flag itself is set inside
        // migrateLocalVehicles.
        migrateLocalVehicles().subscribeBy(
                onError = {
                    Log.e("CombinedVehicleManager", "Failed to migrate vehicle local database")
                },
                onNext = {
                    Log.d("CombinedVehicleManager", "Migrate vehicle local database finished")
                }
        )
    }

    /**
     * Sends every locally stored vehicle to the remote saveVehicle in parallel and pairs each with
     * whether the response had a value. Pairs arrive in completion order, not input order. A null
     * local value counts as an empty list, so merge completes at once and the Single emits an
     * empty list. If the local load emits again, switchMap drops the uploads still running.
     */
    private fun loadVehiclesWithSelection(): Single<List<Pair<Vehicle, Boolean>>> {
        return localVehicleManager.loadVehicles()
                .switchMap {
                    Observable.merge((it.value ?: emptyList()).map { vehicle ->
                        remoteVehicleManager.saveVehicle(vehicle)
                                .map { it.hasValue() }
                                .map { success ->
                                    Pair(vehicle, success)
                                }
                    }
                    )

                }.toList()

    }

    /**
     * For a response with a value, waits for the local save, ignores its result and re-emits the
     * original response. Null-valued responses pass through untouched.
     */
    private fun cacheSingleVehicle(observable: Observable<SourceResponse<Vehicle>>): Observable<SourceResponse<Vehicle>> {
        return observable.switchMap {
            if (it.value != null) {
                localVehicleManager.saveVehicle(it.value).switchMap { _ ->
                    Observable.just(it)
                }
            } else Observable.just(it)
        }
    }

    /**
     * List version of cacheSingleVehicle. The original response is emitted only after the local
     * save completes, and a save error ends the stream.
     */
    private fun cacheVehicleList(observable: Observable<SourceResponse<List<Vehicle>>>): Observable<SourceResponse<List<Vehicle>>> {
        return observable.switchMap {
            if (it.value != null)
                localVehicleManager.saveVehicles(it.value).andThen(Observable.just(it))
            else Observable.just(it)
        }
    }

    /**
     * A null session vehicle never matches, because a String is never equal to null.
     */
    private fun isSessionVehicle(regnum: String): Boolean {
        return regnum == parkingSession.vehicle?.regnum
    }

    /**
     * Uploads the locally stored vehicles once, unless the initial upload
     * has already finished or no app code is set.
     */
    private fun migrateLocalVehicles(): Observable<List<Pair<Vehicle, Boolean>>> {
        // take(1) reads only the flag's current value, so later changes to it do not restart the
        // migration.
        return initialUploadFinished.asObservable().take(1)
                .switchMap { uploaded ->
                    if (!uploaded && !TextUtils.isEmpty(SharedAppPreferences.requireInstance().appCode))
                        loadVehiclesWithSelection().toObservable()
                    else Observable.just(emptyList())
                }
                .doOnNext {
                    // The flag is also set on error, so a failed upload is not retried on the next
                    // start.
                    initialUploadFinished.set(true)
                }
                .doOnError {
                    initialUploadFinished.set(true)
                }
    }


    private fun clearSessionVehicleIfMatches(vehicle: Vehicle) {
        if (parkingSession.vehicle != null && parkingSession.vehicle?.regnum == vehicle.regnum) {
            parkingSession.vehicle = null
            parkingSession.save()
        }
    }

    private fun setSessionVehicle(vehicle: Vehicle) {
        parkingSession.vehicle = vehicle
        parkingSession.save()
    }

    private fun updateSessionOnEmit(observable: Observable<SourceResponse<Vehicle>>): Observable<SourceResponse<Vehicle>> {
        return observable.doOnNext {
            it.value?.let {
                updateSessionVehicle(it)
            }
        }
    }

    private fun updateSessionVehicles(list: List<Vehicle>) {
        list.forEach { updateSessionVehicle(it) }
    }

    private fun updateSessionVehicle(vehicle: Vehicle) {
        if (parkingSession.vehicle != null && parkingSession.vehicle?.regnum == vehicle.regnum) {
            parkingSession.vehicle = vehicle
            parkingSession.save()
        }
    }

    /**
     * Local registration happens only after the remote one returns a value; a failed remote
     * response is passed on unchanged. The session is updated with the vehicle argument, not with
     * the response.
     */
    override fun registerVehicle(licenseNumber: String, vehicle: Vehicle): Observable<SourceResponse<Vehicle>> {
        return initialUploadReady.switchMap {
            remoteVehicleManager.registerVehicle(licenseNumber, vehicle)
        }.switchMap { result ->
            if (result.value != null) {
                localVehicleManager.registerVehicle(licenseNumber, vehicle).doOnNext {
                    if (isSessionVehicle(licenseNumber)) setSessionVehicle(vehicle)
                }
            } else Observable.just(result)
        }
    }

    override fun loadVehicles(sourceType: SourceType): Observable<SourceResponse<List<Vehicle>>> {
        return initialUploadReady.switchMap {
            when (sourceType) {
                // concat subscribes to the remote load only after the local one completes, so
                // callers see cached data first and then fresh data, which is also cached.
                SourceType.DEFAULT -> Observable.concat(localVehicleManager.loadVehicles(), cacheVehicleList(remoteVehicleManager.loadVehicles()))
                SourceType.NETWORK_ONLY -> cacheVehicleList(remoteVehicleManager.loadVehicles())
                SourceType.LOCAL_ONLY -> localVehicleManager.loadVehicles()
            }
        }.doOnNext {
            // Every emission with a value refreshes the session vehicle if one of the vehicles has
            // the same regnum.
            it.value?.let { updateSessionVehicles(it) }
        }
    }

    override fun deleteVehicle(vehicle: Vehicle): Completable {
        // initialUploadReady completes after its first true value. Each step waits for the one
        // before, so a remote failure leaves the local store and the session untouched.
        return initialUploadReady.ignoreElements()
                .andThen(remoteVehicleManager.deleteVehicle(vehicle))
                .andThen(localVehicleManager.deleteVehicle(vehicle))
                .andThen(Completable.fromCallable { clearSessionVehicleIfMatches(vehicle) })
    }

    /**
     * Writes to the remote only: there is no local caching and no wait for the initial upload.
     */
    override fun saveVehicles(vehicles: List<Vehicle>): Completable {
        return remoteVehicleManager.saveVehicles(vehicles)
    }


    override fun saveVehicle(vehicle: Vehicle): Observable<SourceResponse<Vehicle>> {
        return cacheSingleVehicle(initialUploadReady.switchMap {
            remoteVehicleManager.saveVehicle(vehicle)
        })
    }

    override fun loadVehicle(regnum: String, sourceType: SourceType): Observable<SourceResponse<Vehicle>> {

        // Mirrors loadVehicles per source, but uses updateSessionOnEmit. Every branch, LOCAL_ONLY
        // included, waits for the initial upload.
        return when (sourceType) {
            SourceType.DEFAULT -> {
                updateSessionOnEmit(initialUploadReady.switchMap {
                    Observable.concat(
                            localVehicleManager.loadVehicle(regnum),
                            cacheSingleVehicle(remoteVehicleManager.loadVehicle(regnum))
                    )
                }
                )
            }
            SourceType.NETWORK_ONLY -> {
                updateSessionOnEmit(
                        initialUploadReady.switchMap {
                            cacheSingleVehicle(remoteVehicleManager.loadVehicle(regnum))
                        }
                )
            }
            SourceType.LOCAL_ONLY -> {
                updateSessionOnEmit(
                        initialUploadReady.switchMap {

                            localVehicleManager.loadVehicle(regnum)

                        }
                )
            }
        }
    }

    companion object {

        private const val INITIAL_VEHICLE_UPLOAD_FINISHED = "INITIAL_VEHICLE_UPLOAD_FINISHED"

        private const val PREFERENCES_VEHICLE_MANAGER = "PREFERENCES_VEHICLE_MANAGER"
    }
}
