/*
 * Holds the text strings for a zone migration screen, which Gson fills from the JSON keys named in
 * each SerializedName; a missing key leaves its property null.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName value, not the property name, picks the JSON key, and the two can differ in
 * spelling or case.
 */
data class MigratedZoneTexts (
    @SerializedName("header")
    val header: String? = null,

    @SerializedName("text")
    val text: String? = null,

    @SerializedName("textNewZoneInEP")
    val textNewZoneInEP: String? = null,

    @SerializedName("buttonTransfer")
    val buttonTransfer: String? = null,

    @SerializedName("buttonOpenEasypark")
    val buttonOpenEasyPark: String? = null,

    @SerializedName("buttonOpenEasyparkNoZone")
    val buttonOpenEasyparkNoZone: String? = null,

    @SerializedName("buttonReadMore")
    val buttonReadMore: String? = null
)
