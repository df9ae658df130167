/*
 * Passes only selected zone states and drops every other ZoneState subtype from the stream.
 */
package se.tortenix.smspark.fragment

import io.reactivex.functions.Predicate
import se.tortenix.smspark.model.ZoneState

internal object ZoneStatusFilter : Predicate<ZoneState> {
    override fun test(it: ZoneState): Boolean = it is ZoneState.Selected
}
