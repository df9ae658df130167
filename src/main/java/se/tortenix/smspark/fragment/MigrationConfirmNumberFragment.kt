/*
 * Runs the screen where a user confirms their phone number during migration and asks for a PIN to
 * be sent to it. When the view is created it fills the country picker from the number that
 * MigrationManager already holds, subscribes the views to two BehaviorSubjects, and fetches the
 * screen texts. textsSubject carries the screen texts into applyTexts. loadingSubject carries a
 * request count that shows or hides the progress layout, and both network calls pass it to
 * countActiveRequests. Confirming validates the number, requests a PIN and, on success, hands the
 * number returned by the server to the hosting activity.
 */
package se.tortenix.smspark.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.hbb20.CountryCodePicker
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

import java.util.Locale

import org.koin.android.ext.android.inject

import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.MigrationFlowCallbacks
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ClickTarget
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.NumberChange
import se.tortenix.smspark.analytics.SendError
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmNumberTexts
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.network.ThrowableApiError
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.countActiveRequests
import se.tortenix.smspark.util.subscribeOnNetworkThread

class MigrationConfirmNumberFragment : BaseFragment() {
    /**
     * These dependencies are resolved through Koin inject.
     */
    private val migrationManager by inject<MigrationManager>()
    private val analytics by inject<AnalyticsManager>()
    private val analyticsEvents by inject<AnalyticsEvents>()
    private val migrationAnalytics by inject<EasyParkAnalyticsManager>()

    /**
     * Assigned in onViewCreated before the stored number is parsed, so it must not be read
     * earlier.
     */
    private lateinit var phoneNumberUtils: PhoneNumberUtil

    /**
     * Starts with an empty MigrationConfirmNumberTexts, so applyTexts runs once right after
     * subscribing. Any null fields leave the layout's own text in place.
     */
    private val textsSubject = BehaviorSubject.createDefault(MigrationConfirmNumberTexts())
    private val loadingSubject = BehaviorSubject.createDefault(0)
    /**
     * Any count above zero shows the spinner. For example, 0 maps to GONE, while 1 or 2 maps to
     * VISIBLE, and a negative count also maps to GONE.
     */
    private val loadingSpinnerVisibility: Observable<Int> = loadingSubject.map { if (it <= 0) View.GONE else View.VISIBLE }

    companion object Factory {
        fun create() = MigrationConfirmNumberFragment()
    }

    /**
     * Only error code 201 is reported as SendFailure; every other code is reported as SendUnknown.
     */
    private fun ApiError.toSendError(): SendError = when (this.errorCode) {
        201 -> SendError.SendFailure
        else -> SendError.SendUnknown
    }

    /**
     * Does nothing when the activity does not implement MigrationFlowCallbacks.
     */
    private fun notifyPhoneNumber(phoneNumber: String) {
        (activity as? MigrationFlowCallbacks)?.onPhoneNumberConfirmed(phoneNumber)
    }

    private fun readFullNumber(): String? {
        // Returns the picker's full number only when its isValidFullNumber() check passes. Null makes the confirm
        // button log an invalid number and send no request.
        if (requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).isValidFullNumber()) {
            return requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).fullNumber
        }

        return null
    }

    /**
     * With no parsed API error, a generic server message from resources is shown; otherwise the
     * server's user-facing message is shown.
     */
    private fun showError(error: ThrowableApiError) = when (val apiError = error.apiError) {
        null -> showErrorFromResources(R.string.error_message_title, R.string.something_went_wrong_server_message)
        else -> showErrorDialog(getString(R.string.error_message_title), apiError.errorMessageUser)
    }

    /**
     * Callbacks run on the main thread and are disposed with the fragment's lifecycle, which is
     * why the returned Disposable is ignored. On success, both the submitted number and the stored
     * number are stripped of '+' and whitespace before comparing them. For example, "+46 70 1" and
     * "46701" both become "46701" and are logged as NumberChangeOld. The server's number gets a
     * '+' prefix if it lacks one, and a null number is passed on as an empty string.
     */
    @SuppressLint("CheckResult")
    private fun requestPin(fullNumber: String) {
        migrationManager.requestSendPin(fullNumber)
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            val error = ThrowableApiError(it)

                            val apiError = error.apiError
                            if (apiError != null) {
                                // The API error code is reported through toSendError. Failures
                                // without a parsed API error are reported as SendUnknown.
                                analyticsEvents.migrationPinRequestFailed(apiError.toSendError()).run(analytics::logEvent)
                            } else {
                                analyticsEvents.migrationPinRequestFailed(SendError.SendUnknown).run(analytics::logEvent)
                            }

                            showError(error)
                        },
                        onNext = {
                            // Numbers are compared without '+' and whitespace
                            val phoneNumber = migrationManager.getPhoneNumber()
                            val newFullNumber = fullNumber.replace("+", "").replace("\\s".toRegex(), "")
                            val oldNumberAttempt = phoneNumber?.replace("+", "")?.replace("\\s".toRegex(), "")
                            val numberChange = if (newFullNumber == oldNumberAttempt) NumberChange.NumberChangeOld else NumberChange.NumberChangeNew

                            analytics.logEvent(analyticsEvents.migrationPinRequestSuccess(numberChange))

                            @Suppress("USELESS_ELVIS")
                            notifyPhoneNumber(it.phoneNumber?.run { if (contains("+")) this else "+$this" } ?: "")
                        }
                )
    }

    /**
     * Only a non-null response that has non-null confirm-number texts is pushed into textsSubject.
     * A null at either level changes nothing on screen.
     */
    @SuppressLint("CheckResult")
    private fun requestTexts() {
        migrationManager.getMigrationText(true)
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            AppUtils.logDebug("MigrationConfirmNumberFragment", "Fetch of migration texts failed.")
                            showError(ThrowableApiError(it))
                        },
                        onNext = {
                            AppUtils.logDebug("MigrationConfirmNumberFragment", "Fetch of migration texts succeeded.")
                            it?.migrationConfirmNumberTexts?.run(textsSubject::onNext)
                        }
                )
    }

    /**
     * Each non-null field overwrites the matching view's text, and null fields keep whatever text
     * is already shown.
     */
    private fun applyTexts(texts: MigrationConfirmNumberTexts) {
        texts.header?.let {
            requireView().findViewById<TextView>(ResourceIds.migrationConfirmNumberHeaderText).text = it
        }

        texts.text?.let {
            requireView().findViewById<TextView>(ResourceIds.migrationConfirmNumberText).text = it
        }

        texts.extraText?.let {
            requireView().findViewById<TextView>(ResourceIds.migrationConfirmNumberExtraText).text = it
        }

        texts.buttonConfirm?.let {
            requireView().findViewById<Button>(ResourceIds.migrationConfirmNumberGetStartedButton).text = it
        }

        texts.buttonLater?.let {
            requireView().findViewById<Button>(ResourceIds.migrationConfirmNumberLaterButton).text = it
        }
    }

    /**
     * Inflates without attaching to the container, which leaves attaching to the fragment
     * framework.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_migration_confirm_number, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        migrationAnalytics.trackPhoneConfirmationViewed()
        // Because a BehaviorSubject replays its latest value, a recreated view immediately gets
        // the last fetched texts without waiting for a new request.
        textsSubject.bindToLifecycle(this)
                .subscribeBy(
                        onError = { AppUtils.logError("MigrationConfirmNumberFragment", "confirmNumberTextsSubject failed", it) },
                        onNext = ::applyTexts
                )

        // Keeps the progress layout in step with the loading count, using requireView, which needs
        // this view to still exist.
        loadingSpinnerVisibility.bindToLifecycle(this)
                .subscribeBy(
                        onError = { AppUtils.logError("MigrationConfirmNumberFragment", "loadingSpinnerVisibility failed", it) },
                        onNext = { requireView().findViewById<FrameLayout>(ResourceIds.migrationConfirmNumberProgressLayout).visibility = it }
                )

        // Must run before the stored number is parsed below.
        phoneNumberUtils = PhoneNumberUtil.createInstance(activity)
        // Linking the edit text lets the picker build fullNumber and isValidFullNumber from the
        // selected country code together with the typed digits.
        requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).registerCarrierNumberEditText(requireView().findViewById<EditText>(ResourceIds.migrationConfirmNumberPhoneNumberEditText))
        // Shows country names in Swedish only when the device's default language is Swedish.
        if (Locale.getDefault().language.equals(Locale("sv").language, ignoreCase = true)) {
            requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).changeDefaultLanguage(CountryCodePicker.Language.SWEDISH)
        }
        // Prefills the picker with the stored number. A number without a country code is read in
        // the picker's selected country. The number is set, in E.164 form, only when it is both
        // possible and valid.
        migrationManager.getPhoneNumber()?.let {
            try {
                val phoneNumberUtil = phoneNumberUtils
                val parsedNumber = phoneNumberUtil.parse(
                        it,
                        requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).selectedCountryNameCode
                )
                val isValid = phoneNumberUtil.isPossibleNumber(parsedNumber) && phoneNumberUtil.isValidNumber(parsedNumber)
                if (isValid) {
                    val fullNumber = phoneNumberUtil.format(
                            parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.E164
                    )
                    requireView().findViewById<CountryCodePicker>(ResourceIds.migrationConfirmNumberCountryPicker).setFullNumber(fullNumber)
                } else {
                    AppUtils.logDebug("MigrationConfirmNumberFragment", "Not valid user phone number")
                }
            } catch (e: NumberParseException) {
                // A parse failure only logs, leaving the field for the user to fill in.
                AppUtils.logDebug("MigrationConfirmNumberFragment", "Could not parse user phone number")
            }
        }

        // Leaving for later logs the cancellation and finishes the whole activity, not just this
        // fragment.
        requireView().findViewById<Button>(ResourceIds.migrationConfirmNumberLaterButton).setOnClickListener {
            migrationAnalytics.trackPhoneConfirmationViewed(later = true)
            analyticsEvents.migrationConfirmNumberCancelled(ClickTarget.LaterButton).run(analytics::logEvent)
            activity?.finish()
        }

        requireView().findViewById<Button>(ResourceIds.migrationConfirmNumberGetStartedButton).setOnClickListener {
            migrationAnalytics.trackPhoneConfirmationViewed(confirm = true)
            // When readFullNumber returns null, the invalid number is logged and an error is
            // shown, and no request is sent.
            readFullNumber()?.run(::requestPin) ?: run {
                analyticsEvents.migrationPinRequestFailed(SendError.SendInvalidPhoneNumber).run(analytics::logEvent)
                showErrorFromResources(R.string.error_message_title, R.string.invalid_phone_number)
            }
        }

        // Runs last, so the text and spinner subscriptions are already in place when the request
        // starts counting.
        requestTexts()
    }

    /**
     * Logs the back press as a cancellation with ClickTarget.Other, then leaves the handling to
     * the base class.
     */
    override fun onBackPressed(): Boolean {
        migrationAnalytics.trackPhoneConfirmationViewed(back = true)
        analytics.logEvent(analyticsEvents.migrationConfirmNumberCancelled(ClickTarget.Other))
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
