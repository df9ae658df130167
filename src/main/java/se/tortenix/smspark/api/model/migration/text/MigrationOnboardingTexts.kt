/*
 * A Gson-mapped holder of optional display strings and a list of Paragraph entries. Every field
 * defaults to null, so any JSON key that is absent leaves its field null.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName
import se.tortenix.smspark.model.Paragraph

/**
 * Callers must null-check each field, including paragraphs, before using it.
 */
data class MigrationOnboardingTexts(
    @SerializedName("header") val header: String? = null,
    @SerializedName("mainText") val mainText: String? = null,
    @SerializedName("paragraphs") val paragraphs: List<Paragraph>? = null,
    @SerializedName("buttonReadMore") val buttonReadMore: String? = null,
    @SerializedName("buttonGetStarted") val buttonGetStarted: String? = null,
    @SerializedName("buttonLater") val buttonLater: String? = null
)
