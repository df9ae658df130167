/*
 * Holds a migration reply parsed from JSON: a deep link plus profile and migration ids, each
 * nullable.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrateDataResponse(
    @SerializedName("deepLink")
    val migrationDeepLink: String? = null,
    @SerializedName("profileId")
    val profileId: String? = null,
    @SerializedName("migrationId")
    val migrationId: String? = null
)
