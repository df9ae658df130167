/*
 * Holds the status reply as read by Gson and turns its raw status string into a MigrationStatus,
 * copying the link and ids only into the states that carry them.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationStatusResponse(
     @SerializedName("status") val statusString: String? = null,
     @SerializedName("deepLink") val deepLinkString: String? = null,
     @SerializedName("migrationId") val migrationId: String? = null,
     @SerializedName("profileId") val profileId: String? = null
) {
    fun getStatus(): MigrationStatus {
        return when {
            statusString == MigrationStatus.NotAllowed.stringProperty() -> MigrationStatus.NotAllowed
            statusString == MigrationStatus.NotStarted.stringProperty() -> MigrationStatus.NotStarted
            statusString == MigrationStatus.Flagged.stringProperty() -> MigrationStatus.Flagged
            // DataSent() and Finished() are built with null fields only to read their status
            // string; a null, unmatched or differently cased status falls through to Unknown.
            statusString == MigrationStatus.DataSent().stringProperty() -> MigrationStatus.DataSent(deepLinkString, migrationId, profileId)
            statusString == MigrationStatus.Finished().stringProperty() -> MigrationStatus.Finished(migrationId, profileId)
            else -> MigrationStatus.Unknown
        }
    }
}
