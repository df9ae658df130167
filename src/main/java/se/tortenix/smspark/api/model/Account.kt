/*
 * Holds account summary data that Gson fills from JSON, mapping snake_case keys to Kotlin
 * properties.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class Account(
        @SerializedName("unpaid_invoices") var unpaidInvoices : Int = -1,
        @SerializedName("not_invoiced_parkings") var notInvoicedParkings : Int = -1,
        @SerializedName("payment_method") var paymentMethod: String? = null,
        @SerializedName("next_invoice") var nextInvoice: String? = null,
        @SerializedName("payment_info") var paymentInfo: List<PaymentInfo> = emptyList(),
        var customer: Customer? = null
)
