/*
 * Contract for location sources: a stream of LocationEvent values plus the last stored fix, which
 * may be null.
 */
package se.tortenix.smspark.util.location

import android.location.Location
import io.reactivex.Flowable

interface LocationProvider {
    fun observeLocations(): Flowable<FusedLocationProvider.LocationEvent>

    fun getLocation(): Location?
}
