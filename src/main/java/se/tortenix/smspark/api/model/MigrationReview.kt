/*
 * Holds person, payment, licence and address data shown for review before a migration, parsed from
 * JSON. formattedName and formattedAddress turn these fields into display text, and
 * formattedAddress calls formattedName to skip a repeated name line. Both return null rather than
 * blank text.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationReview(
    @SerializedName("firstname")
    val firstName: String? = null,
    @SerializedName("lastname")
    val lastName: String? = null,
    @SerializedName("cellphone")
    val cellphone: String? = null,
    @SerializedName("socsec")
    val socialSecurityNumber: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("cardNumber")
    val cardNumber: String? = null,
    @SerializedName("paymentMethod")
    val paymentMethod: String? = null,
    @SerializedName("licenseNumbers")
    val licenseNumbers: List<String>? = null,
    @SerializedName("address")
    val address: MigrationAddress? = null
) {

    /**
     * A missing part counts as empty, so Anna with a null last name gives Anna after trim, and two
     * nulls give blank text and so null.
     */
    fun formattedName(): String? =
        (((firstName ?: "") + " " + (lastName ?: "")).trim()).let { if (it.isBlank()) null else it }

    fun formattedAddress(): String? {
        return if (address == null) {
            return null
        } else {
            var str = ""
            // The address name is left out when it repeats the person's name
            if (address.name != null && address.name != formattedName()) {
                str += address.name + "\n"
            }

            if (address.coAddress != null) {
                str += address.coAddress + "\n"
            }
            if (address.address != null) {
                str += address.address + "\n"
            }
            if (address.addressExtra != null) {
                str += address.addressExtra + "\n"
            }
            if (address.zipCodeCity != null) {
                str += address.zipCodeCity
            }
            // Null when nothing was added or only whitespace, so callers never show a blank
            // address.
            if (str.isBlank()) null else str
        }
    }

}
