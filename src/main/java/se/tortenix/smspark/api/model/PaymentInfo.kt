package se.tortenix.smspark.api.model

/**
 * One payment method of the account (an element of payment_info): its title and its details.
 */
data class PaymentInfo(
        var title: String? = null,
        var text: String? = null
) {
    fun formattedString(): String = listOfNotNull(title, text).joinToString("\n")
}

/**
 * Entries are separated by a blank line. An empty list gives an empty string.
 */
fun List<PaymentInfo>.formattedString(): String = joinToString(separator = "\n\n") { paymentInfo -> paymentInfo.formattedString() }
