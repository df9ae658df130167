/*
 * Either no zone is selected, or exactly one Zone is.
 */
package se.tortenix.smspark.model

import se.tortenix.smspark.api.model.Zone

sealed class ZoneState {
    object Unselected : ZoneState()
    data class Selected(val zone: Zone) : ZoneState()
}
