/*
 * Request body sending the PIN as a number under pin_code, dropping leading zeros.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationVerifyPinRequest(
    @SerializedName("pin_code") val pinCode: Int
)
