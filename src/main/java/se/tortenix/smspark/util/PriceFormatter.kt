/*
 * Prints a price followed by " kr" and drops the decimals for whole amounts: with a point
 * separator, 20.0 gives "20 kr" and 20.5 gives "20.50 kr".
 */
package se.tortenix.smspark.util

class PriceFormatter {

    fun formatPrice(price: Double) : String {
        val roundedPrice = price.toInt()

        val isWholeNumber = price == roundedPrice.toDouble()

        return (if (isWholeNumber) String.format("%d", roundedPrice) else String.format("%.2f", price)) + " kr"
    }

}
