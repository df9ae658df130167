/*
 * Implements LocationProvider on top of FusedLocationFlow, turning each fix into a LocationEvent.
 * The newest accepted fix is kept in companion state that all instances share. observeLocations
 * emits that fix first, tagged CACHED, if it was stored less than 12 seconds ago. Live PROVIDER
 * events follow, filtered to an accuracy better than 100 m, and each one that passes replaces the
 * stored fix that getLocation returns.
 */
package se.tortenix.smspark.util.location

import android.content.Context
import android.location.Location
import android.os.SystemClock
import com.google.android.gms.location.LocationRequest
import io.reactivex.Flowable

class FusedLocationProvider(private val context: Context) : LocationProvider {
    // Shared by all providers so a recent fix can be reused as the cached start value
    companion object {
        private var lastLocation: Location? = null

        private var lastLocationTime: Long = 0
    }

    /**
     * High accuracy, with updates every 10 s and no faster than every 5 s.
     */
    private val locationRequest = LocationRequest.create().apply {
        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        setInterval(10 * 1000L)
        setFastestInterval(5 * 1000L)
    }

    override fun observeLocations(): Flowable<LocationEvent> {
        // The cache age is judged when observeLocations is called, not when the Flowable is
        // subscribed.
        val cachedLocation: LocationEvent? = lastLocation?.takeIf { !isCacheExpired() }?.let { cachedLocation ->
            LocationEvent(cachedLocation, locationType = LocationType.CACHED)
        }

        return FusedLocationFlow(context.applicationContext).observeLocation(locationRequest)
            .map(LocationEventMapper)
            .filter { it.location == null || passesAccuracyFilter(it.location) }
            .doOnNext { it.location?.storeLocation() }
            .startWith(listOfNotNull(cachedLocation))
    }

    override fun getLocation(): Location? {
        return lastLocation
    }

    private fun isCacheExpired(): Boolean {
        // Uses elapsedRealtime, so wall-clock changes do not affect expiry. For example, a fix
        // stored at 100000 ms and checked at 113000 ms is 13000 ms old, which is over 12000, so it
        // is not reused.
        return SystemClock.elapsedRealtime() - lastLocationTime > 12 * 1000
    }

    private fun passesAccuracyFilter(location: Location): Boolean {
        // The accuracy value is a radius in metres. A value of exactly 100 is rejected.
        return location.accuracy < 100f
    }

    private fun Location.storeLocation() {
        lastLocationTime = SystemClock.elapsedRealtime()
        lastLocation = this
    }

    data class LocationEvent(
        val location: Location? = null,
        val error: Throwable? = null,
        val locationType: LocationType = LocationType.PROVIDER
    )

    enum class LocationType {
        PROVIDER,
        CACHED,
        ERROR
    }
}
