/*
 * Carries a parking together with whether it is a company parking.
 */
package se.tortenix.smspark.callback

import se.tortenix.smspark.api.model.Parking

data class StartParkingCallbackData(
        val isCompanyParking: Boolean,
        val parking: Parking
)
