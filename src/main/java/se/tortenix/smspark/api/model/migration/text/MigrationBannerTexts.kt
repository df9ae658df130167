/*
 * Carries one banner text per migration status, which Gson reads from JSON keys beginning with
 * buttonStatus.
 */
package se.tortenix.smspark.api.model.migration.text

import com.google.gson.annotations.SerializedName

data class MigrationBannerTexts (

    @SerializedName("buttonStatusFlagged")
    val bannerFlagged: String? = null,

    @SerializedName("buttonStatusDataSent")
    val bannerDataSent: String? = null,

    @SerializedName("buttonStatusFinished")
    val bannerFinished: String? = null
)
