/*
 * Reads a zone's service fee from its rate description rows, where the first entry is the label.
 */
package se.tortenix.smspark

import se.tortenix.smspark.api.model.Zone

object ServiceFeeCalculator {

    private val SERVICE_FEE_DESCRIPTIONS = setOf("Service fee", "Serviceavgift")

    fun parseServiceFee(zone: Zone?): Float {

        if (zone == null) {
            return 0f
        }

        // Commas become dots and everything except digits and dots is stripped, so "3,50 kr" gives
        // 3.5. A null zone, no matching row or an unparsable amount returns 0.
        return zone.rateDescription.find { list ->
            SERVICE_FEE_DESCRIPTIONS.contains(list.firstOrNull() ?: "")
        }?.let { list ->
            list.getOrNull(1)?.replace(",", ".")?.replace("[^0-9\\.]".toRegex(), "")?.toFloatOrNull()
        } ?: 0f
    }
}
