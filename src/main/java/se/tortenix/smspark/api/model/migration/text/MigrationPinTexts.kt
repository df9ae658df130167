/*
 * A Gson-mapped set of four optional strings. Each SerializedName matches its property name, and
 * missing keys stay null.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName

data class MigrationPinTexts(
    @SerializedName("header") val header: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("buttonLater") val buttonLater: String? = null,
    @SerializedName("incorrectPinError") val incorrectPinError: String? = null
)
