/*
 * Maps each zone to its integer zone code and discards the rest of the zone.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Function
import se.tortenix.smspark.api.model.Zone

internal object ZoneCodeMapper : Function<Zone, Int> {
    override fun apply(it: Zone): Int {
        return it.zoneCode
    }
}
