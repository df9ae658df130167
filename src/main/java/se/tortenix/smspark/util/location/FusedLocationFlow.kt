/*
 * Wraps the fused location provider in an RxJava Flowable of Location fixes. On each subscription
 * it checks coarse location permission, registers a LocationResultCallback for continuous updates,
 * pushes the last known fix if it is at most five minutes old, and removes the updates when the
 * subscriber cancels. Without permission the stream ends at once with an error. Subscribing runs
 * on the main thread, and delivery to downstream runs on the io scheduler.
 */
package se.tortenix.smspark.util.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import io.reactivex.BackpressureStrategy
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.SoftReference

class FusedLocationFlow(val context: Context) {

    fun observeLocation(locationRequest: LocationRequest): Flowable<Location> {
        return Flowable.create<Location>({ emitter ->
            val client = LocationServices.getFusedLocationProviderClient(context)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val callback = LocationResultCallback(emitter)
                // A null Looper delivers callbacks on the calling thread, which must have a
                // Looper. This is why the stream subscribes on the main thread.
                client.requestLocationUpdates(locationRequest, callback, null)

                // This can arrive after a live update, so the stream may emit an older fix after a
                // newer one. A cancelled emitter is skipped.
                client.lastLocation.addOnSuccessListener { location ->
                    if (location != null && !emitter.isCancelled && !location.isStale()) {
                        emitter.onNext(location)
                    }
                }

                emitter.setCancellable {
                    client.removeLocationUpdates(callback)
                }
            } else {
                emitter.onError(Throwable("You haven't given the permissions"))
            }
        }, BackpressureStrategy.LATEST)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
    }

    private fun Location.isStale(): Boolean {
        // 5 * 60 * 1000 = 300000 ms. A fix stamped 301 seconds ago is dropped, while one stamped
        // 299 seconds ago is emitted.
        return System.currentTimeMillis() - time > 5 * 60 * 1000
    }

    private class LocationResultCallback(emitter: Emitter<Location>) : LocationCallback() {

        private val emitterRef = SoftReference(emitter)

        override fun onLocationResult(result: LocationResult?) {
            if (result != null && result.locations.isNotEmpty()) {
                // Only the newest fix of a batch is forwarded.
                emitterRef.get()?.onNext(result.locations.last())
            }
        }
    }
}
