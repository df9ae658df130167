/*
 * Turns a possibly null Parking into display strings for price, customer name, display name,
 * amounts and start or stop times. The price and customer name need a context for their string
 * resources and give empty text without one. Every stop formatter prefers stopTime and falls back
 * to endtime when stopTime is 0, handing the chosen value to the matching DateTimeUtils formatter.
 */
package se.tortenix.smspark.util

import android.content.Context
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking

object ParkingFormatter {

    fun formatPrice(parking: Parking?, context: Context?): String {
        // A fee of -1f marks a missing value: with both fee and estimated fee missing the result
        // is a dash, with only the fee missing the estimate is shown, otherwise the fee.
        return if (parking != null && parking.fee == -1f && parking.estimatedFee == -1f) {
            "-"
        } else if (parking != null && parking.fee == -1f) {
            context?.getString(R.string.reciept_formatted_price, parking.estimatedFee).orEmpty()
        } else {
            context?.getString(R.string.reciept_formatted_price, parking?.fee).orEmpty()
        }
    }

    fun getCustomerName(parking: Parking?, context: Context?): String {
        // A null or empty connection name falls back to the generic customer name string, which is
        // itself empty when no context is given.
        var customerName = parking?.customerConnectionName.orEmpty()
        if (customerName.isEmpty()) {
            customerName =
                context?.getString(R.string.customer_name).orEmpty()
        }
        return customerName
    }

    fun getLongTermName(parking: Parking?): String? {
        return parking?.longTermName
    }

    fun getDisplayName(parking: Parking?): String {
        val longTermName = getLongTermName(parking)
        // Only a null long-term name falls back to the description; an empty one is returned as it
        // is.
        return longTermName ?: parking?.description.orEmpty()
    }

    fun formatStopTime(parking: Parking?): String {
        // A stopTime of 0 means no stop was recorded, so endtime is used instead; with both 0 the
        // time shows a dash, while the day, date and date-time variants return empty text.
        return if (parking != null && parking.stopTime == 0) {
            if (parking.endtime != 0) DateTimeUtils.formatTime(parking.endtime) else "-"
        } else if (parking != null) {
            DateTimeUtils.formatTime(parking.stopTime)
        } else {
            ""
        }
    }

    fun formatStopDay(parking: Parking?): String {
        return if (parking != null && parking.stopTime == 0) {
            if (parking.endtime != 0) DateTimeUtils.formatDay(parking.endtime) else ""
        } else if (parking != null) {
            DateTimeUtils.formatDay(parking.stopTime)
        } else {
            ""
        }
    }

    fun formatStopDate(parking: Parking?): String {
        return if (parking != null && parking.stopTime == 0) {
            if (parking.endtime != 0) DateTimeUtils.formatDate(parking.endtime) else ""
        } else if (parking != null) {
            DateTimeUtils.formatDate(parking.stopTime)
        } else {
            ""
        }
    }

    fun formatStopDateTime(parking: Parking?): String {
        return if (parking != null && parking.stopTime == 0) {
            if (parking.endtime != 0) DateTimeUtils.formatDateTimeAt(parking.endtime) else ""
        } else if (parking != null) {
            DateTimeUtils.formatDateTimeAt(parking.stopTime)
        } else {
            ""
        }
    }

    fun formatAmount(d: Double?): String {
        return if (d != null)
            // Two decimals in the default locale, so 3.5 becomes "3.50" or "3,50" depending on
            // that locale's decimal separator.
            String.format("%.2f", d)
        else
            "-"
    }

    fun formatStartDay(parking: Parking?): String {
        return if (parking != null) DateTimeUtils.formatDay(parking.starttime) else ""
    }
}
