/*
 * Implements the migration manager on top of a remote migration service, adding in-memory caches
 * for status and texts, a held phone number and a persisted confirmation flag. A cached status
 * expires fifteen minutes after it is stored, while texts are judged by the day they were stored
 * on. Both caches are filled as side effects when the returned Observables emit, so nothing is
 * cached until a caller subscribes. A successful data migration also overwrites the status cache
 * with a DATA_SENT status and sets the confirmation flag.
 */
package se.tortenix.smspark.manager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.reactivex.Observable

import org.joda.time.DateTime

import se.tortenix.smspark.api.model.MigrateDataResponse
import se.tortenix.smspark.api.model.MigrationSendPinRequest
import se.tortenix.smspark.api.model.MigrationStatusResponse
import se.tortenix.smspark.api.model.MigrationTextResponse
import se.tortenix.smspark.api.model.MigrationVerifyPinRequest
import se.tortenix.smspark.migration.MigrationService
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.isToday

class EasyParkMigrationManager(
    private val context: Context,
    private val apiService: MigrationService,
    private val prefs: MigrationPrefs
) : MigrationManager {

    private val TAG = EasyParkMigrationManager::class.java.simpleName

    /**
     * Last status and the time it was stored; null until a status is fetched or a migration emits,
     * and reset by clear().
     */
    private var cachedStatus: Pair<MigrationStatusResponse, DateTime>? = null
    private var cachedText: Pair<MigrationTextResponse, DateTime>? = null
    /**
     * Kept exactly as set; it is normalized only when read back through getPhoneNumber().
     */
    private var rawPhoneNumber: String? = null

    override fun requestMigrationCheck() = apiService.getMigrationCheck()

    /**
     * For each emitted response the DATA_SENT status is cached before the confirmation flag is
     * set; if the service errors, neither step runs.
     */
    override fun migrateData(): Observable<MigrateDataResponse> =
        apiService.migrate()
            .recordDataSent()
            .markConfirmationShown()

    /**
     * Turns the migration response into a status, so a cached status lookup within fifteen minutes
     * returns DATA_SENT without calling the API.
     */
    private fun Observable<MigrateDataResponse>.recordDataSent() = doOnNext {
        storeStatus(
            MigrationStatusResponse(
                "DATA_SENT",
                it.migrationDeepLink,
                it.migrationId,
                it.profileId
            )
        )
    }

    private fun Observable<MigrateDataResponse>.markConfirmationShown() =
        doOnNext {
            prefs.setShouldShowConfirmation(true)
        }

    override fun getMigrationStatus(useCache: Boolean): Observable<MigrationStatusResponse> {

        // Reads the field once, so the null check and the emitted value use the same snapshot.
        val cachedStatus = cachedStatus?.first

        // With useCache false the API is always called, and its result still refreshes the cache.
        return if (useCache && cachedStatus != null && !isStatusCacheExpired()) {
            AppUtils.logDebug(TAG, "Fetching cached migration status.")
            Observable.just(cachedStatus)
        } else {
            AppUtils.logDebug(TAG, "Fetching migration status from API.")
            apiService.getMigrationStatus()
                .cacheStatusResponses()
        }
    }

    override fun getMigrationText(useCache: Boolean): Observable<MigrationTextResponse> {

        val cachedText = cachedText

        return if (useCache && cachedText != null && !isTextCacheExpired()) {
            AppUtils.logDebug(TAG, "Text cache found. Returning cached data...")
            Observable.just(cachedText.first)
        } else {
            AppUtils.logDebug(TAG, "No text cache found or cached data to old. Fetching data...")
            apiService.getMigrationTexts()
                .cacheTextResponses()
        }
    }

    /**
     * Example: a status stored at 10:00 expires at 10:15, so a check at 10:16 returns true; with
     * no cached status it counts as expired.
     */
    private fun isStatusCacheExpired(): Boolean {
        val lastUpdated = cachedStatus?.second
        val expiryTimestamp = lastUpdated?.plusMinutes(CACHE_MINUTES)

        return if (lastUpdated != null && expiryTimestamp != null)
            DateTime.now().isAfter(expiryTimestamp) else true
    }

    // Texts are kept for the rest of the day they were fetched on
    private fun isTextCacheExpired(): Boolean {
        val lastUpdated = cachedText?.second

        return if (lastUpdated != null) {
            !lastUpdated.isToday()
        } else true
    }

    private fun Observable<MigrationStatusResponse>.cacheStatusResponses() = doOnNext { success ->
        storeStatus(success)
    }

    private fun Observable<MigrationTextResponse>.cacheTextResponses() = doOnNext { success ->
        storeText(success)
    }

    override fun clear() {
        cachedStatus = null
        rawPhoneNumber = null
        prefs.clear()
    }

    override fun isAppInstalled(): Boolean =
        AppUtils.isPackageInstalled(context, getPackageName())

    // Strips whitespace and makes sure a non-blank number starts with "+"
    override fun getPhoneNumber(): String? = rawPhoneNumber
        ?.replace("\\s".toRegex(), "")
        ?.let { raw ->
            when {
                // Example: " 46 70 123 " strips to "4670123" and is returned as "+4670123"; a
                // value made only of whitespace strips to empty and yields null.
                raw.isBlank() -> null
                raw.startsWith("+") -> raw
                else -> "+$raw"
            }
        }

    override fun requestSendPin(phoneNumber: String) =
        apiService.sendMigrationPin(MigrationSendPinRequest(phoneNumber))

    override fun verifyPin(pin: Int) = apiService.verifyMigrationPin(MigrationVerifyPinRequest(pin))

    override fun requestReview() = apiService.getMigrationReview()

    /**
     * Tries the store app through the market scheme first; if no activity handles it, the same
     * listing is opened on the web store.
     */
    override fun openEasyPark(context: Context) {
        try {
            context.startActivity(
                Intent(
                    Intent(Intent.ACTION_VIEW, getMarketUri())
                )
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    getWebMarketUri()
                )
            )
        }
    }

    override fun getReadMoreUri(): Uri = Uri.parse("https://parking-info.example/app-migration/")
    override fun getEasyParkUri(): Uri = Uri.parse("easypark://")

    override fun setPhoneNumber(phoneNumber: String?) {
        rawPhoneNumber = phoneNumber
    }

    override fun shouldShowConfirmation() = prefs.shouldShowConfirmation()
    override fun setShouldShowConfirmation(shouldShow: Boolean) {
        prefs.setShouldShowConfirmation(shouldShow)
    }

    private fun storeStatus(status: MigrationStatusResponse) {
        cachedStatus = Pair(status, DateTime.now())
    }

    private fun storeText(text: MigrationTextResponse) {
        cachedText = Pair(text, DateTime.now())
    }

    private fun getMarketUri() = Uri.parse("market://details?id=${getPackageName()}")

    private fun getWebMarketUri() =
        Uri.parse("https://play.google.com/store/apps/details?id=${getPackageName()}")

    /**
     * The other app's package, used both by the installed check and by both store links.
     */
    fun getPackageName() = "net.easypark.android"

    companion object {

        private const val CACHE_MINUTES = 15

    }

}
