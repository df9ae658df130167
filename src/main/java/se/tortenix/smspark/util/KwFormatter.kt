/*
 * Divides the integer by 1000 and prints it in the default locale with at most three decimals, so
 * 1500 prints as 1.5.
 */
package se.tortenix.smspark.util

import java.text.DecimalFormat
import java.text.NumberFormat

class KwFormatter {

    companion object {
        fun formatKw(effectKw :Int): String {
            val format: NumberFormat = DecimalFormat.getInstance()
            format.maximumFractionDigits = 3
            return format.format((effectKw.toFloat() / 1000))
        }
    }
}
