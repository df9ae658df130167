/*
 * Reply to a PIN request, echoing the phone number under cellphone, nullable.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationSendPinResponse(
    @SerializedName("cellphone")
    val phoneNumber: String? = null
)
