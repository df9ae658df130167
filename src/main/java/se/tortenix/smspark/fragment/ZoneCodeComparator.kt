/*
 * Treats two zones as the same when their zone codes are equal, ignoring all other fields.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.BiPredicate
import se.tortenix.smspark.api.model.Zone

internal object ZoneCodeComparator : BiPredicate<Zone, Zone> {
    override fun test(t1: Zone, t2: Zone): Boolean = t1.zoneCode == t2.zoneCode
}
