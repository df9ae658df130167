/*
 * A Gson-mapped holder of nullable strings: a header, three body texts, seven field titles and
 * three button labels. Each one is null when its JSON key is missing.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName

/**
 * Seven properties differ from their JSON keys; for example, fieldName fills nameTitle and
 * fieldSavedVehicles fills savedVehicles. Renaming a property therefore leaves the JSON key
 * unchanged, and only editing the annotation changes it.
 */
data class MigrationReviewTexts(
    @SerializedName("header") val header: String? = null,
    @SerializedName("text1") val text1: String? = null,
    @SerializedName("text2") val text2: String? = null,
    @SerializedName("text3") val text3: String? = null,
    @SerializedName("fieldName") val nameTitle: String? = null,
    @SerializedName("fieldPhone") val phoneTitle: String? = null,
    @SerializedName("fieldSsn") val ssnTitle: String? = null,
    @SerializedName("fieldPaymentMethod") val paymentMethodTitle: String? = null,
    @SerializedName("fieldEmail") val emailTitle: String? = null,
    @SerializedName("fieldAddress") val addressTitle: String? = null,
    @SerializedName("fieldSavedVehicles") val savedVehicles: String? = null,
    @SerializedName("buttonTransfer") val buttonTransfer: String? = null,
    @SerializedName("buttonDownload") val buttonDownload: String? = null,
    @SerializedName("buttonLater") val buttonLater: String? = null
)
