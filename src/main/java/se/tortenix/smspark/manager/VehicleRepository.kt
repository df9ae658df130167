/*
 * Declares the vehicle data operations. Registration, loads and single saves emit results wrapped
 * in SourceResponse through an Observable, while bulk saves and deletes only signal completion or
 * error through a Completable.
 */
package se.tortenix.smspark.manager

import io.reactivex.Completable
import io.reactivex.Observable
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.SourceType

interface VehicleRepository {
    fun registerVehicle(oldRegNum: String, newVehicle: Vehicle): Observable<SourceResponse<Vehicle>>
    fun loadVehicles(sourceType: SourceType = SourceType.DEFAULT): Observable<SourceResponse<List<Vehicle>>>
    fun saveVehicle(vehicle: Vehicle): Observable<SourceResponse<Vehicle>>
    fun saveVehicles(vehicles: List<Vehicle>): Completable
    fun deleteVehicle(vehicle: Vehicle): Completable
    fun loadVehicle(regnum: String, sourceType: SourceType = SourceType.DEFAULT): Observable<SourceResponse<Vehicle>>
}
