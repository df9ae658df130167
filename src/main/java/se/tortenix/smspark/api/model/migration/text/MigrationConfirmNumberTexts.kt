/*
 * Holds the texts for a number-confirmation prompt, parsed by Gson, where an absent key leaves its
 * property null.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName

/**
 * The keys text1 and text2 fill text and extraText.
 */
data class MigrationConfirmNumberTexts (
    @SerializedName("header")
    val header: String? = null,

    @SerializedName("text1")
    val text: String? = null,

    @SerializedName("text2")
    val extraText: String? = null,

    @SerializedName("buttonLater")
    val buttonLater: String? = null,

    @SerializedName("buttonConfirm")
    val buttonConfirm: String? = null
)
