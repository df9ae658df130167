/*
 * Shows the account details that the migration manager reports and lets the user either move them
 * to the other app or put it off. BehaviorSubjects hold the review texts, whether the other app is
 * installed and a loading counter, and derived observables turn them into labels and view
 * visibilities. onViewCreated subscribes those observables to the views, wires the two buttons and
 * then starts the texts and data requests. onResume refreshes the installed flag. A successful
 * migration hands a deep link back to the host activity and closes it.
 */
package se.tortenix.smspark.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ClickTarget
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.PinMigrationError
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.api.model.MigrationTextResponse
import se.tortenix.smspark.api.model.migration.text.MigrationReviewTexts
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.network.ThrowableApiError
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.countActiveRequests
import se.tortenix.smspark.util.subscribeOnNetworkThread

/**
 * Every Rx subscription here is tied to the fragment lifecycle through bindToLifecycle, so results
 * that arrive after the view is gone are not delivered into requireView() calls.
 */
class MigrationReviewFragment : BaseFragment() {

    private val migrationManager: MigrationManager by inject()
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()
    private val migrationAnalytics: EasyParkAnalyticsManager by inject()

    /**
     * Read synchronously by the migrate button's click listener through value. It stays false
     * until the first onResume, so a click before then would be tracked as a download.
     */
    private val isTransferringSubject = BehaviorSubject.createDefault(false)
    /**
     * Seeded with a default response so subscribers get a value at once. Real responses from
     * requestTexts replace it, and the BehaviorSubject replays the latest one to each new
     * subscriber.
     */
    private val migrationTextResponseSubject = BehaviorSubject.createDefault(MigrationTextResponse())

    /**
     * Drops any response whose review texts are null, so view updates only ever see a present
     * MigrationReviewTexts.
     */
    private val migrationReviewTexts: Observable<MigrationReviewTexts> = migrationTextResponseSubject
            .filter { it.migrationReviewTexts != null }
            .map { it.migrationReviewTexts!! }

    private val isEpInstalledSubject = BehaviorSubject.createDefault(false)

    /**
     * The note is visible only while the other app is not installed. distinctUntilChanged stops
     * each onResume that repeats the same state from setting the visibility again.
     */
    private val openEpAfterInstallNoteVisibility = isEpInstalledSubject
            .map { epInstalled: Boolean ->
                if (epInstalled) View.GONE else View.VISIBLE
            }
            .distinctUntilChanged()

    /**
     * combineLatest emits only once both sources have a value. The installed subject starts at
     * false, so the first label appears as soon as texts arrive. The texts side compares only the
     * two button fields, so changes to other texts do not re-emit.
     */
    private val transferButtonText = Observables.combineLatest(
            migrationReviewTexts
                    .distinctUntilChanged { a, b ->
                        a.buttonDownload == b.buttonDownload && a.buttonTransfer == b.buttonTransfer
                    },
            isEpInstalledSubject.distinctUntilChanged()
    )
            .map { (texts: MigrationReviewTexts?, isEpInstalled: Boolean) ->
                (if (isEpInstalled) texts?.buttonTransfer else texts?.buttonDownload) ?: ""
            }
            .filter(String::isNotBlank)

    /**
     * Emits only when buttonLater changes and is non-null, so a missing label leaves the layout's
     * default text on the Later button.
     */
    private val laterButtonText = migrationReviewTexts.distinctUntilChanged { a, b -> a.buttonLater == b.buttonLater }
            .filter { it.buttonLater != null }
            .map { it.buttonLater!! }

    /**
     * One counter is shared by all three requests through countActiveRequests, so a single spinner
     * covers whichever of them is in flight.
     */
    private val loadingCountSubject = BehaviorSubject.createDefault(0)
    /**
     * The spinner is shown for any count above zero and hidden at zero or below. For example, a
     * count of 2 while texts and data both load keeps it visible, and it hides only when the count
     * drops back to 0.
     */
    private val loadingSpinnerVisibility = loadingCountSubject.map { if (it <= 0) View.GONE else View.VISIBLE }

    companion object {
        private val logTag = MigrationReviewFragment::class.java.simpleName
        fun newInstance(): MigrationReviewFragment {
            return MigrationReviewFragment()
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchData() {
        // Fills one row per account field. Each row is made visible when its value is present and
        // hidden otherwise, so a second emission can hide a row shown earlier. The billing text
        // prefers the card number and falls back to the payment method, and the billing row is
        // shown if either of them is non-blank. Failures go to showError.
        migrationManager.requestReview()
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingCountSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { e ->
                            AppUtils.logDebug(logTag, "Fetch of migration data failed.")
                            showError(ThrowableApiError(e))
                        },
                        onNext = {
                            AppUtils.logDebug(logTag, "Fetch of migration data succeeded.")
                            val name = it.formattedName()
                            if (!name.isNullOrBlank()) {
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewNameText).text = name
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewNameContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewNameContainer).visibility = View.GONE
                            }
                            val cellphone = it.cellphone
                            if (!cellphone.isNullOrBlank()) {
                                // Normalises the number to start with a plus, e.g. "4612345"
                                // becomes "+4612345", while "+4612345" is left unchanged.
                                val phone = if (cellphone.startsWith("+")) cellphone else "+${cellphone}"
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewPhoneText).text = phone
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewPhoneContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewPhoneContainer).visibility = View.GONE
                            }
                            val socialSecurityNumber = it.socialSecurityNumber
                            if (!socialSecurityNumber.isNullOrBlank()) {
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewSSNText).text = it.socialSecurityNumber
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewSSNContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewSSNContainer).visibility = View.GONE
                            }
                            if (it.cardNumber != null)
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewBillingText).text = it.cardNumber
                            else
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewBillingText).text = it.paymentMethod
                            if (!it.paymentMethod.isNullOrBlank() || !it.cardNumber.isNullOrBlank())
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewBillingContainer).visibility = View.VISIBLE
                            else
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewBillingContainer).visibility = View.GONE

                            if (!it.email.isNullOrBlank()) {
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewMailText).text = it.email
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewMailContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewMailContainer).visibility = View.GONE
                            }
                            val address = it.formattedAddress()
                            if (address != null) {
                                // Unlike the other rows, the address row is hidden only when the
                                // value is null, not when it is blank.
                                requireView().findViewById<TextView>(ResourceIds.migrationReviewAddressText).text = address
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewAddressContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(ResourceIds.migrationReviewAddressContainer).visibility = View.GONE
                            }
                        })
    }

    /**
     * Runs only from the migrate button. The profile is identified for analytics only when both
     * the profile id and the migration id came back. Success is judged by the presence of a deep
     * link, not by the call completing.
     */
    @SuppressLint("CheckResult")
    private fun migrate() {
        // On failure, an API error code is mapped through toMigrationError for analytics, and any
        // other throwable is tracked as PinMigrationUnknown. The user then sees the server's message or the
        // generic one.
        migrationManager.migrateData()
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingCountSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { e ->
                            AppUtils.logDebug(logTag, "Migration failed.")
                            val apiError = ThrowableApiError(e)

                            if (apiError.apiError != null)
                                analytics.logEvent(analyticsEvents.migrationReviewFailed(toMigrationError(apiError.apiError!!)))
                            else
                                analytics.logEvent(analyticsEvents.migrationReviewFailed(PinMigrationError.PinMigrationUnknown))

                            showError(apiError)
                        },
                        onNext = { response ->
                            AppUtils.logDebug(logTag, "Migration succeeded.")

                            val epProfileId = response.profileId
                            val epMigrationId = response.migrationId
                            if (epProfileId != null && epMigrationId != null)
                                migrationAnalytics.identify(epProfileId, epMigrationId)

                            if (response.migrationDeepLink != null) {
                                // The success event and the dataSent flag are logged before the
                                // activity finishes, since finishing ends this fragment's
                                // lifecycle.
                                analytics.logEvent(analyticsEvents.migrationReviewMigratedSuccess())
                                migrationAnalytics.trackReviewInfoViewed(dataSent = true)

                                val data = Intent()
                                // The caller receives the link in the result Intent under this
                                // exact key, so renaming the key here changes what the receiver
                                // must read.
                                data.putExtra("EXTRA_MIGRATION_LINK", response.migrationDeepLink)
                                // activity is accessed with a safe call, so if the fragment is
                                // detached no result is set and nothing is finished.
                                activity?.setResult(Activity.RESULT_OK, data)
                                activity?.finish()
                            } else {
                                // The call completed but no deep link came back. This is tracked
                                // as a failed migration with the PinMigrationUnknown error and shown as the
                                // generic server error.
                                analytics.logEvent(analyticsEvents.migrationReviewFailed(PinMigrationError.PinMigrationUnknown))
                                showErrorFromResources(R.string.error_message_title, R.string.something_went_wrong_server_message)
                            }
                        })
    }

    // Maps the server's error codes to the analytics error type.
    private fun toMigrationError(apiError: ApiError): PinMigrationError =
            when (apiError.errorCode) {
                // Only these two codes have their own analytics error. Any other code, such as
                // 500, falls through to PinMigrationUnknown.
                801 -> PinMigrationError.PinMigrationExpired
                802 -> PinMigrationError.PinMigrationApiError
                else -> PinMigrationError.PinMigrationUnknown
            }

    /**
     * Called once per view creation, at the same time as fetchData. Errors are shown to the user,
     * but the text subject keeps its last value.
     */
    @SuppressLint("CheckResult")
    private fun requestTexts() {
        // useCache = false asks for fresh texts each time the view is created. The result is
        // pushed into migrationTextResponseSubject, which drives the titles and button labels.
        migrationManager.getMigrationText(useCache = false)
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingCountSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { e ->
                            AppUtils.logDebug(logTag, "Fetch of migration texts failed.")
                            val apiError = ThrowableApiError(e)
                            showError(apiError)
                        },
                        onNext = {
                            AppUtils.logDebug(logTag, "Fetch of migration texts succeeded.")
                            migrationTextResponseSubject.onNext(it)
                        }
                )
    }

    /**
     * Shared by all three requests. It shows the server's user-facing message when the error could
     * be parsed into an ApiError, and the generic title and message from resources otherwise.
     */
    private fun showError(error: ThrowableApiError) {
        if (error.apiError != null) {
            val title = getString(R.string.error_message_title)
            showErrorDialog(title, error.apiError!!.errorMessageUser)
        } else {
            showErrorFromResources(R.string.error_message_title, R.string.something_went_wrong_server_message)
        }
    }

    /**
     * Each title is set only when the server sent it, so a null field keeps the layout's default
     * text. text2 fills the note view, whose visibility is controlled separately by
     * openEpAfterInstallNoteVisibility.
     */
    private fun showTexts(texts: MigrationReviewTexts) {
        texts.header?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewHeaderText).text = it }

        texts.text1?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewText1).text = it }
        texts.text2?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewNoteText).text = it }

        texts.nameTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewNameTitle).text = it }
        texts.phoneTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewPhoneTitle).text = it }
        texts.ssnTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewSSNTitle).text = it }
        texts.paymentMethodTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewBillingTitle).text = it }
        texts.emailTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewMailTitle).text = it }
        texts.addressTitle?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewAddressTitle).text = it }
        texts.savedVehicles?.let { requireView().findViewById<TextView>(ResourceIds.migrationReviewCarsTitle).text = it }
    }

    /**
     * Only inflates the layout. Subscriptions and requests start in onViewCreated, once the view
     * exists for requireView().
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_migration_review, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so installing the other app and returning here switches the
        // button label and hides the note without recreating the view.
        isEpInstalledSubject.onNext(migrationManager.isAppInstalled())
        // The button transfers when the other app is installed, else it downloads it first.
        isTransferringSubject.onNext(migrationManager.isAppInstalled())
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tracks a plain view on each view creation. The flagged variants of the same call below
        // record which way the user left the screen.
        migrationAnalytics.trackReviewInfoViewed()

        // Each source is backed by a BehaviorSubject, so these subscriptions receive the current
        // value immediately. The requests started at the end of this method then push new values
        // through them.
        migrationReviewTexts
                .bindToLifecycle(this)
                .subscribeBy(
                        onNext = { migrationReviewTexts ->
                            showTexts(migrationReviewTexts)
                        },
                        onError = { e ->
                            AppUtils.logError(logTag, "migrationReviewTexts failed", e)
                        }
                )

        // Sets only visibility. The note's text comes from showTexts, so the two can change
        // independently.
        openEpAfterInstallNoteVisibility
                .bindToLifecycle(this)
                .subscribeBy(
                        onNext = {
                            requireView().findViewById<TextView>(ResourceIds.migrationReviewNoteText).visibility = it
                        },
                        onError = { e ->
                            AppUtils.logError(logTag, "openEpAfterInstallNoteVisibility failed", e)
                        }
                )

        transferButtonText
                .bindToLifecycle(this)
                .subscribeBy(
                        onNext = {
                            requireView().findViewById<Button>(ResourceIds.migrationReviewMigrateButton).text = it
                        },
                        onError = { e ->
                            AppUtils.logError(logTag, "transferButtonText failed", e)
                        }
                )

        laterButtonText
                .bindToLifecycle(this)
                .subscribeBy(
                        onNext = {
                            requireView().findViewById<Button>(ResourceIds.migrationReviewLaterButton).text = it
                        },
                        onError = { e ->
                            AppUtils.logError(logTag, "laterButtonText failed", e)
                        }
                )

        // Visibility is re-applied on every change of the counter, since this stream has no
        // distinctUntilChanged.
        loadingSpinnerVisibility
                .bindToLifecycle(this)
                .subscribeBy(
                        onNext = {
                            requireView().findViewById<FrameLayout>(ResourceIds.migrationReviewProgressLayout).visibility = it
                        },
                        onError = { e ->
                            AppUtils.logError(logTag, "loadingSpinnerVisibility failed", e)
                        }
                )

        // The install state at click time decides which analytics flag is sent, but both cases
        // call the same migrate().
        requireView().findViewById<Button>(ResourceIds.migrationReviewMigrateButton).setOnClickListener {
            if (isTransferringSubject.value == true)
                migrationAnalytics.trackReviewInfoViewed(transferToEasyPark = true)
            else
                migrationAnalytics.trackReviewInfoViewed(downloadEasyPark = true)
            migrate()
        }

        // Logs the cancellation as a Later-button click and finishes without setting a result
        // here.
        requireView().findViewById<Button>(ResourceIds.migrationReviewLaterButton).setOnClickListener {
            migrationAnalytics.trackReviewInfoViewed(later = true)
            analytics.logEvent(analyticsEvents.migrationReviewCancelled(ClickTarget.LaterButton))
            activity?.finish()
        }

        // Both requests run in parallel and report to the same loading counter, so the spinner
        // stays visible until both have finished.
        requestTexts()
        fetchData()
    }

    /**
     * Logs the cancellation with the Other click target and leaves the actual back handling, and
     * its return value, to BaseFragment.
     */
    override fun onBackPressed(): Boolean {
        migrationAnalytics.trackReviewInfoViewed(back = true)
        analytics.logEvent(analyticsEvents.migrationReviewCancelled(ClickTarget.Other))
        return super.onBackPressed()
    }
}
