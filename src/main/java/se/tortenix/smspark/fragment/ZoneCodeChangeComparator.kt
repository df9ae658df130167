/*
 * Treats two zone states as the same when they give the same zone code, so only a code change
 * counts.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.BiPredicate
import se.tortenix.smspark.model.ZoneState

internal object ZoneCodeChangeComparator : BiPredicate<ZoneState, ZoneState> {
    override fun test(t1: ZoneState, t2: ZoneState): Boolean {
        // Non-selected states give null. Two of them therefore match, while a selected zone with
        // code 12 against a non-selected state compares 12 with null and gives false.
        val prev = (t1 as? ZoneState.Selected)?.zone?.zoneCode
        val next = (t2 as? ZoneState.Selected)?.zone?.zoneCode
        return prev == next
    }
}
