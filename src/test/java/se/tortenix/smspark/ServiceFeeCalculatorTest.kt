/*
 * Checks ServiceFeeCalculator.parseServiceFee on zones built from JSON rate rows. The first row
 * labelled as a service fee, in Swedish or English, gives its amount, with 12,50 read as 12.5. No
 * such row, a row without an amount, or no zone gives zero.
 */
package se.tortenix.smspark

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import se.tortenix.smspark.api.model.Zone

class ServiceFeeCalculatorTest {
    private fun fee(rates: String) = ServiceFeeCalculator.parseServiceFee(Gson().fromJson("{\"ratedesc\":$rates}", Zone::class.java))

    @Test
    fun theFirstServiceFeeRowGivesTheFeeInEitherLanguage() {
        assertEquals(12.5f, fee("""[["Mon-Fri 8-18","20 kr/h"],["Serviceavgift","12,50 kr"],["Service fee","3 kr"]]"""))
        assertEquals(3f, fee("""[["Service fee","3 kr"]]"""))
    }

    @Test
    fun noServiceFeeRowOrNoZoneGivesZero() {
        assertEquals(0f, fee("""[["Mon-Fri 8-18","20 kr/h"]]"""))
        assertEquals(0f, fee("""[["Service fee"]]"""))
        assertEquals(0f, ServiceFeeCalculator.parseServiceFee(null))
    }
}
