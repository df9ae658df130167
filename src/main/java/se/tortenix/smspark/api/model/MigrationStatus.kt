/*
 * Closed set of migration states, each tied to the status string it matches; only DataSent and
 * Finished carry ids, and DataSent keeps its deep link as raw text.
 */
package se.tortenix.smspark.api.model

import android.net.Uri

sealed class MigrationStatus(value: String) : StringPropertyValue(value) {
    object NotAllowed : MigrationStatus("NOT_ALLOWED")
    object NotStarted : MigrationStatus("NOT_STARTED")
    object Flagged : MigrationStatus("FLAGGED")
    data class DataSent(
        private val deepLinkString: String? = null,
        val migrationId: String? = null,
        val profileId: String? = null
    ) : MigrationStatus("DATA_SENT") {
        fun getDeepLink() : Uri? {
            // Parses on each call, and a null link gives null instead of a Uri.
            return if (deepLinkString != null) Uri.parse(deepLinkString) else null
        }
    }
    data class Finished(val migrationId: String? = null, val profileId: String? = null) : MigrationStatus("FINISHED")
    object Unknown : MigrationStatus("UNKNOWN")
    object LoggedOut : MigrationStatus("LOGGED_OUT")
}
