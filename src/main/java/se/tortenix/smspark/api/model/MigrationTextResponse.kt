/*
 * Gathers the texts for each step of the migration flow into one Gson-mapped object, each JSON key
 * filling a typed section of texts. Every field defaults to null, so a key absent from the JSON
 * leaves that section null and callers must check it before use.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

import se.tortenix.smspark.api.model.migration.text.MigratedZoneTexts
import se.tortenix.smspark.api.model.migration.text.MigrationBannerTexts
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmNumberTexts
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmationTexts
import se.tortenix.smspark.api.model.migration.text.MigrationOnboardingTexts
import se.tortenix.smspark.api.model.migration.text.MigrationPinTexts
import se.tortenix.smspark.api.model.migration.text.MigrationReviewTexts

/**
 * Property names differ from the JSON keys, for example "migrate" fills migrationReviewTexts and
 * "smsVerification" fills migrationPinTexts; readMoreLink is the only plain string here.
 */
data class MigrationTextResponse(
    @SerializedName("banner") val bannerTexts: MigrationBannerTexts? = null,
    @SerializedName("infoScreen") val migrationOnboardingTexts: MigrationOnboardingTexts? = null,
    @SerializedName("readMoreLink") val readMoreLink: String? = null,
    @SerializedName("confirmPhone") val migrationConfirmNumberTexts: MigrationConfirmNumberTexts? = null,
    @SerializedName("smsVerification") val migrationPinTexts: MigrationPinTexts? = null,
    @SerializedName("migrate") val migrationReviewTexts: MigrationReviewTexts? = null,
    @SerializedName("migratedZone") val migratedZoneTexts: MigratedZoneTexts? = null,
    @SerializedName("migrationConfirmation") val migrationConfirmationTexts: MigrationConfirmationTexts? = null
)
