/*
 * Reports whether data can be migrated, read from the migratable key.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class MigrationCheckResponse(
    @SerializedName("migratable")
    val isMigratable: Boolean? = false
)
