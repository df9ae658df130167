/*
 * Reply to a PIN check, with the verified flag read into isVerified.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationVerifyPinResponse(
    @SerializedName("verified") val isVerified: Boolean
)
