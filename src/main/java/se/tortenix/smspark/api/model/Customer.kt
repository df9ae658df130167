/*
 * Holds customer details that Gson reads from JSON, with optional fields left null when absent.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class Customer(
        @SerializedName("full_name") var fullName: String? = null,
        @SerializedName("customer_number") var customerNumber: String? = null,
        @SerializedName("cellphone_number") var cellphoneNumber: String? = null,
        @SerializedName("cellphone_number_raw") var rawCellphoneNumber: String? = null,
        var email: String? = null,
        var address: List<String> = emptyList()
) {
    /**
     * Puts each address entry on its own line; an empty list gives an empty string.
     */
    fun formattedAddressString() = address.joinToString("\n")
}
