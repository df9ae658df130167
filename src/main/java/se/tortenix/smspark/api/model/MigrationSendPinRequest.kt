/*
 * Request body that sends the phone number under the cellphone JSON key.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationSendPinRequest(
    @SerializedName("cellphone")
    val phoneNumber: String
)
