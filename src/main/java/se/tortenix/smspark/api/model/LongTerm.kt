/*
 * Holds a long-term option from JSON; isRenewable defaults to false when absent.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class LongTerm(
        var id: String? = null,
        var name: String? = null,
        var price: Double? = null,
        @SerializedName("is_renewable") var isRenewable: Boolean = false
)
