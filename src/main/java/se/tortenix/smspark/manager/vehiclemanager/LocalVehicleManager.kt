/*
 * Serves vehicles from the local database through the VehicleRepository contract, so callers can
 * use it in place of the remote manager. Each method forwards to one VehicleDao extension. Reads
 * and single-vehicle writes go through toLocalResponse and come back as SourceResponse streams.
 * Deletes and bulk replacement return the DAO's Completable unchanged.
 */
package se.tortenix.smspark.manager.vehiclemanager

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable
import se.tortenix.smspark.database.SmsparkDatabaseHelper
import se.tortenix.smspark.database.VehicleDao
import se.tortenix.smspark.database.createVehicleObservable
import se.tortenix.smspark.database.deleteVehicleRx
import se.tortenix.smspark.database.editVehicleObservable
import se.tortenix.smspark.database.loadVehicleRx
import se.tortenix.smspark.database.loadVehiclesRx
import se.tortenix.smspark.database.replaceVehiclesCompletable
import se.tortenix.smspark.manager.SourceResponse
import se.tortenix.smspark.manager.VehicleRepository
import se.tortenix.smspark.manager.toLocalResponse
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.SourceType

class LocalVehicleManager(context: Context) : VehicleRepository {

    /**
     * Built once per manager from the shared SmsparkDatabaseHelper instance's writable database;
     * the Context is used only here and is not kept.
     */
    private val dao: VehicleDao

    init {
        dao = VehicleDao(SmsparkDatabaseHelper.getInstance(context).writableDatabase)
    }

    /**
     * licenseNumber is passed to the DAO separately from vehicle, so the row to edit is chosen by
     * it rather than by vehicle.regnum.
     */
    override fun registerVehicle(licenseNumber: String, vehicle: Vehicle) : Observable<SourceResponse<Vehicle>> {
        return dao.editVehicleObservable(licenseNumber, vehicle)
                .toLocalResponse()
    }

    override fun loadVehicles(sourceType: SourceType): Observable<SourceResponse<List<Vehicle>>> {
        return dao.loadVehiclesRx()
                .toLocalResponse()
    }

    override fun deleteVehicle(vehicle: Vehicle): Completable {
        // Only the registration number reaches the DAO, so the other fields of vehicle play no
        // part in the delete.
        return dao.deleteVehicleRx(vehicle.regnum)
    }

    override fun saveVehicles(vehicles: List<Vehicle>): Completable {
        return dao.replaceVehiclesCompletable(vehicles)
    }

    override fun saveVehicle(vehicle: Vehicle): Observable<SourceResponse<Vehicle>> {
        return dao.createVehicleObservable(vehicle)
                .toLocalResponse()
    }

    override fun loadVehicle(regnum: String, sourceType: SourceType): Observable<SourceResponse<Vehicle>> {
        return dao.loadVehicleRx(regnum)
                .toLocalResponse()
    }
}
