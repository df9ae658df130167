/*
 * Postal address read from JSON keys such as coaddress and zipcode_city;
 * MigrationReview.formattedAddress joins its non-null fields into newline-separated lines.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationAddress(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("coaddress")
    val coAddress: String? = null,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("addressextraline")
    val addressExtra: String? = null,
    @SerializedName("zipcode_city")
    val zipCodeCity: String? = null
)
