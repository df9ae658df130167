/*
 * Wraps synchronous VehicleDao calls in RxJava Observables and Completables, so each call runs
 * lazily on the io scheduler. Every wrapper uses defer, so the DAO is called only when something
 * subscribes, and again for each new subscriber, not when the wrapper function itself is called.
 * Where the DAO returns null or false, the wrapper emits an error with one of this package's
 * exceptions, and anything thrown inside defer reaches the subscriber as onError.
 */
package se.tortenix.smspark.database

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import se.tortenix.smspark.model.Vehicle

fun VehicleDao.createVehicleObservable(vehicle: Vehicle): Observable<Vehicle> =
        Observable.defer {
            insert(vehicle)?.let {
                Observable.just(it)
            } ?: Observable.error(SaveFailedException("Failed to add vehicle"))
        }.subscribeOn(Schedulers.io())

fun VehicleDao.editVehicleObservable(licenseNumber: String, vehicle: Vehicle): Observable<Vehicle> =
        Observable.defer {
            if (updateByRegnum(licenseNumber, vehicle))
                Observable.just(vehicle)
            else
                Observable.error(SaveFailedException("Failed to add vehicle"))
        }.subscribeOn(Schedulers.io())

/**
 * Gives no result to check, so this fails only if replaceAll throws.
 */
fun VehicleDao.replaceVehiclesCompletable(vehicles: List<Vehicle>): Completable =
        Completable.defer {
            replaceAll(vehicles)
            Completable.complete()
        }.subscribeOn(Schedulers.io())

fun VehicleDao.deleteVehicleRx(regnum: String): Completable =
        Completable.defer {
            if (deleteByRegnum(regnum))
                Completable.complete()
            else
                Completable.error(DeleteFailedException("Failed to delete vehicle $regnum"))
        }.subscribeOn(Schedulers.io())

fun VehicleDao.loadVehicleRx(regnum: String): Observable<Vehicle> =
        Observable.defer {
            findByRegnum(regnum)?.let {
                Observable.just(it)
            } ?: Observable.error(NoVehicleException("No vehicle with regnum $regnum"))
        }.subscribeOn(Schedulers.io())

fun VehicleDao.loadVehiclesRx(): Observable<List<Vehicle>> =
        Observable.defer {
            Observable.just(all)
        }.subscribeOn(Schedulers.io())
