/*
 * Maps each raw Location to a LocationEvent tagged PROVIDER with no error. It is the map step of
 * FusedLocationProvider's stream.
 */
package se.tortenix.smspark.util.location

import android.location.Location
import io.reactivex.functions.Function

object LocationEventMapper : Function<Location, FusedLocationProvider.LocationEvent> {
    override fun apply(it: Location): FusedLocationProvider.LocationEvent {
        return FusedLocationProvider.LocationEvent(it, locationType = FusedLocationProvider.LocationType.PROVIDER)
    }
}
