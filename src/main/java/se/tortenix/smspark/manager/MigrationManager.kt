/*
 * Declares the contract for the migration flow: the check, data migration, status and texts,
 * PIN-based phone verification, review, and links to or launching of the other app. Network calls
 * return RxJava Observables, while the phone number and confirmation flag are plain getters and
 * setters.
 */
package se.tortenix.smspark.manager

import android.content.Context
import android.net.Uri

import io.reactivex.Observable

import se.tortenix.smspark.api.model.MigrateDataResponse
import se.tortenix.smspark.api.model.MigrationCheckResponse
import se.tortenix.smspark.api.model.MigrationReview
import se.tortenix.smspark.api.model.MigrationSendPinResponse
import se.tortenix.smspark.api.model.MigrationStatusResponse
import se.tortenix.smspark.api.model.MigrationTextResponse
import se.tortenix.smspark.api.model.MigrationVerifyPinResponse

interface MigrationManager {

    fun requestMigrationCheck(): Observable<MigrationCheckResponse>

    fun migrateData(): Observable<MigrateDataResponse>

    /**
     * When useCache is true, an implementation may answer from a recent copy instead of calling
     * the API.
     */
    fun getMigrationStatus(useCache: Boolean): Observable<MigrationStatusResponse>

    fun getMigrationText(useCache: Boolean): Observable<MigrationTextResponse>

    fun requestSendPin(phoneNumber: String): Observable<MigrationSendPinResponse>

    fun verifyPin(pin: Int): Observable<MigrationVerifyPinResponse>

    fun requestReview(): Observable<MigrationReview>

    fun getReadMoreUri(): Uri
    fun getEasyParkUri(): Uri

    fun setPhoneNumber(phoneNumber: String?)

    fun shouldShowConfirmation(): Boolean
    fun setShouldShowConfirmation(shouldShow: Boolean)

    fun isAppInstalled(): Boolean
    fun openEasyPark(context: Context)

    /**
     * May return the set number in a normalized form, or null.
     */
    fun getPhoneNumber(): String?

    fun clear()

}
