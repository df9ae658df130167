/*
 * Serves vehicles from the remote MigrationService behind the same VehicleRepository contract as
 * the local manager. Each call maps ApiVehicle payloads to Vehicle, wraps them with
 * toRemoteResponse and applies subscribeOnNetworkThread. Single-vehicle and list reads share the
 * same toVehicle conversion. The single instance must be created with init before getInstance is
 * used. saveVehicles chains the other methods to replace the whole remote list.
 */
package se.tortenix.smspark.manager.vehiclemanager

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function
import se.tortenix.smspark.api.model.ApiVehicle
import se.tortenix.smspark.manager.SourceResponse
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.manager.toRemoteResponse
import se.tortenix.smspark.migration.MigrationService
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.SourceType
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.subscribeOnNetworkThread
import java.util.Locale

class RemoteVehicleManager private constructor(private val smsParkService: MigrationService) : VehicleRepository {

    private fun Observable<ApiVehicle>.mapToVehicles(): Observable<Vehicle> {
        return map { remoteVehicle -> remoteVehicle.toVehicle() }
    }

    private fun Observable<List<ApiVehicle>>.mapVehicleList(): Observable<List<Vehicle>> {
        return map { remoteVehicleList -> remoteVehicleList.map { it.toVehicle() } }
    }

    private fun ApiVehicle.toVehicle(): Vehicle {
        return Vehicle(
                licenseNumber,
                nickname,
                VehicleIcons.parseColorOrDefault(vehicleColorHex),
                vehicleType.lowercase(Locale.UK))
    }

    override fun registerVehicle(licenseNumber: String, vehicle: Vehicle): Observable<SourceResponse<Vehicle>> {
        return smsParkService.updateVehicle(licenseNumber, ApiVehicle(vehicle))
                .mapToVehicles()
                .toRemoteResponse()
                .subscribeOnNetworkThread()
    }

    override fun loadVehicles(sourceType: SourceType): Observable<SourceResponse<List<Vehicle>>> {
        return smsParkService.getVehicles()
                .mapVehicleList()
                .toRemoteResponse()
                .subscribeOnNetworkThread()
    }

    override fun deleteVehicle(vehicle: Vehicle): Completable {
        return smsParkService.deleteVehicle(vehicle.regnum)
                .subscribeOnNetworkThread()
    }

    /**
     * Replaces the remote set in stages: it loads the current list, deletes every listed vehicle
     * through one merged Completable, and only after all deletions finish creates each given
     * vehicle, dropping the created responses. Any delete error ends the chain before creation
     * starts. An empty list on either side completes that stage at once.
     */
    override fun saveVehicles(vehicles: List<Vehicle>): Completable {
        return loadVehicles()
                .map(VehicleListExtractor)
                .flatMapCompletable { remoteVehicles -> Completable.merge(remoteVehicles.map { deleteVehicle(it) }) }
                .andThen(Completable.merge(vehicles.map { saveVehicle(it).ignoreElements() }))
    }

    override fun saveVehicle(vehicle: Vehicle): Observable<SourceResponse<Vehicle>> {
        return smsParkService.createVehicle(ApiVehicle(vehicle))
                .mapToVehicles()
                .toRemoteResponse()
                .subscribeOnNetworkThread()
    }

    override fun loadVehicle(regnum: String, sourceType: SourceType): Observable<SourceResponse<Vehicle>> {
        return smsParkService.getVehicle(regnum)
                .mapToVehicles()
                .toRemoteResponse()
                .subscribeOnNetworkThread()
    }

    companion object InstanceHolder {

        /**
         * Being lateinit, it makes getInstance before init throw
         * UninitializedPropertyAccessException, and each later init replaces the instance.
         */
        private lateinit var INSTANCE: RemoteVehicleManager

        fun getInstance(): RemoteVehicleManager {
            return InstanceHolder.INSTANCE
        }

        fun init(smsParkService: MigrationService) {
            InstanceHolder.INSTANCE = RemoteVehicleManager(smsParkService)
        }
    }

    private object VehicleListExtractor : Function<SourceResponse<List<Vehicle>>, List<Vehicle>> {
        override fun apply(response: SourceResponse<List<Vehicle>>): List<Vehicle> {
            // Takes the response's first component. A null payload becomes an empty list, so
            // saveVehicles then has nothing to delete.
            val (vehicles) = response
            return vehicles ?: emptyList()
        }
    }
}
