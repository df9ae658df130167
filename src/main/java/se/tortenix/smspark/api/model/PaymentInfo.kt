package se.tortenix.smspark.api.model

/**
 * Entries are separated by a blank line. An empty list gives an empty string.
 */
fun List<PaymentInfo>.formattedString(): String = joinToString(separator = "\n\n") { paymentInfo -> paymentInfo.formattedString() }
