/*
 * Shows a PIN entry screen in a migration flow and sends the typed PIN to MigrationManager for
 * verification. The phone number from the fragment arguments and the screen texts fetched from
 * MigrationManager are held in BehaviorSubjects. Their combination drives the description text,
 * and a request count drives the loading spinner. onViewCreated subscribes the views to these
 * streams before it pushes the phone number and starts the text request. Typing four characters
 * triggers verification; success notifies the host activity, and failure either shows an inline
 * wrong-PIN state or an error dialog, with analytics logged at each step.
 */
package se.tortenix.smspark.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.MigrationFlowCallbacks
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ClickTarget
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.analytics.PinError
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.api.model.migration.text.MigrationPinTexts
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.network.ThrowableApiError
import se.tortenix.smspark.util.KeyboardUtils
import se.tortenix.smspark.util.countActiveRequests
import se.tortenix.smspark.util.AppUtils.logDebug
import se.tortenix.smspark.util.AppUtils.logError
import se.tortenix.smspark.util.subscribeOnNetworkThread
import se.tortenix.smspark.util.views.TextWatcherCallbacks
import se.tortenix.smspark.view.PinEditText

class MigrationPinFragment : BaseFragment() {

    /**
     * These dependencies are resolved lazily through Koin on first access, so nothing is looked up
     * until a method uses them.
     */
    private val migrationManager: MigrationManager by inject()
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()
    private val migrationAnalytics: EasyParkAnalyticsManager by inject()

    // The change to this Subject will cause loading spinner visibility to change.
    private val loadingStateSubject = BehaviorSubject.createDefault(0)

    // Keeps track of the texts to fill in the UI
    private val pinTextsSubject = BehaviorSubject.createDefault(MigrationPinTexts())

    // Keeps track of phone number to fill in UI
    private val phoneNumberSubject = BehaviorSubject.createDefault("")

    // Combines pinTexts and phoneNumber to derive a string to put in the UI
    private val formattedTextObservable =
        Observable.combineLatest(pinTextsSubject, phoneNumberSubject, PhoneNumberFormatter()).filter(NonBlankFilter)

    // Loading spinner visibility is derived from the loading state.
    private val loadingSpinnerVisibility =
        loadingStateSubject.map(SpinnerVisibilityMapper)

    /**
     * Does nothing when the host activity does not implement MigrationFlowCallbacks.
     */
    private fun notifyHostCompleted() {
        (activity as? MigrationFlowCallbacks)?.onPinVerified()
    }

    /**
     * Sets the inline wrong-PIN state. The text-change and click listeners set up in onViewCreated
     * undo it by clearing the error flag and hiding the message again.
     */
    private fun showWrongPin() {
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).setDisplayingError(true)
        requireView().findViewById<TextView>(ResourceIds.migationPinWrongPinText).visibility = View.VISIBLE
        vibrateDevice()
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_mild))
    }

    /**
     * Prefers the user-facing message carried by the parsed ApiError. When the failure could not
     * be parsed into one, it falls back to the generic server error strings.
     */
    private fun handleTextsFailure(error: ThrowableApiError) {
        val apiError = error.apiError
        if (apiError != null) {
            showErrorDialog(getString(R.string.error_message_title), apiError.errorMessageUser)
        } else {
            showErrorFromResources(R.string.error_message_title, R.string.something_went_wrong_server_message)
        }
    }

    /**
     * Clearing the field comes first because setText("") fires afterTextChanged, which resets the
     * error display. Calling showWrongPin afterwards keeps the red state visible instead of having
     * the listener hide it again.
     */
    private fun handleVerifyFailure(error: ThrowableApiError) {
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).setText("")
        context?.let { KeyboardUtils.toggleKeyboard(it) }
        val apiError = error.apiError
        if (apiError != null) {
            // Every failure that carries an ApiError is logged with its mapped PinError before the
            // UI branch is chosen.
            analytics.logEvent(analyticsEvents.migrationVerifyPinFailed(mapErrorToEvent(apiError)))
            // Only code 222, which mapErrorToEvent also treats as an incorrect PIN, gets the
            // inline shake; every other server error goes to a dialog.
            if (apiError.errorCode == 222) {
                showWrongPin()
            } else {
                showErrorDialog(getString(R.string.error_message_title), apiError.errorMessageUser)
            }
        } else {
            analytics.logEvent(analyticsEvents.migrationVerifyPinFailed(PinError.PinUnknown))
            showErrorFromResources(R.string.error_message_title, R.string.something_went_wrong_server_message)
        }
    }

    /**
     * Translates server error codes to analytics categories, for example 801 gives PinExpired and
     * an unlisted code such as 500 gives PinUnknown.
     */
    private fun mapErrorToEvent(apiError: ApiError): PinError {
        return when (apiError.errorCode) {
            222 -> PinError.PinIncorrect
            801 -> PinError.PinExpired
            803 -> PinError.PinTooManyAttempts
            else -> PinError.PinUnknown
        }
    }

    @SuppressLint("CheckResult")
    private fun requestMigrationTexts() {
        // The request runs on the network scheduler and delivers on the main thread, so the
        // callbacks can touch views. It is tied to loadingStateSubject so the spinner reacts to
        // it, and it is bound to the fragment lifecycle.
        val migrationTextsObservable = migrationManager.getMigrationText(true).subscribeOnNetworkThread()
            .observeOn(AndroidSchedulers.mainThread())
            .countActiveRequests(loadingStateSubject)
            .bindToLifecycle(this)
        // A null response or missing migrationPinTexts leaves pinTextsSubject unchanged, so the UI
        // keeps its current texts.
        migrationTextsObservable
            .subscribeBy(
                onError = {
                    logDebug(TAG, "Fetch of migration texts failed.")
                    handleTextsFailure(ThrowableApiError(it))
                },
                onNext = {
                    logDebug(TAG, "Fetch of migration texts succeeded.")

                    it?.migrationPinTexts?.let { pinTexts ->
                        pinTextsSubject.onNext(pinTexts)
                    }
                }
            )
    }

    /**
     * Parses the field to an Int; for example "1234" becomes 1234. An empty field shows the
     * empty_pin dialog, and the return inside run, being non-local, exits verifyPin without a
     * request. Non-numeric text throws NumberFormatException, which is caught below and shows the
     * same message.
     */
    @SuppressLint("CheckResult")
    private fun verifyPin() {

        try {
            val pin = requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).text.toString().run {
                if (!TextUtils.isEmpty(this)) {
                    this.toInt()
                } else {
                    showErrorFromResources(R.string.error_message_title, R.string.empty_pin)
                    return
                }
            }

            // On success it logs analytics and hands control to the host; every error is wrapped
            // and routed through handleVerifyFailure.
            val verifyObservable = migrationManager.verifyPin(pin).subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingStateSubject)
                .bindToLifecycle(this)
            verifyObservable.subscribeBy(
                onNext = {
                    analytics.logEvent(analyticsEvents.migrationVerifyPinSuccess())
                    notifyHostCompleted()
                },
                onError = {
                    handleVerifyFailure(ThrowableApiError(it))
                }
            )
        } catch (e: NumberFormatException) {
            showErrorFromResources(R.string.error_message_title, R.string.empty_pin)
            return
        }
    }

    /**
     * Vibrates for 50 ms; when the fragment has no context the vibration is skipped.
     */
    private fun vibrateDevice() {
        context?.let {
            val v = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(50)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_migration_pin, container, false)
    }


    /**
     * Each subscription is bound to the lifecycle. Because BehaviorSubjects replay their latest
     * value, each view is filled as soon as it subscribes, starting with the defaults.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        migrationAnalytics.trackPhoneVerificationViewed()

        // Link the UI elements and the observables.
        pinTextsSubject
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { logError(TAG, "pinTextsSubject failed", it) },
                onNext = {
                    it.header?.let { headerText -> requireView().findViewById<TextView>(ResourceIds.migrationPinHeaderText).text = headerText }
                    it.buttonLater?.let { laterButtonText -> requireView().findViewById<Button>(ResourceIds.migrationPinLaterButton).text = laterButtonText }
                    it.incorrectPinError?.let { incorrectPinText -> requireView().findViewById<TextView>(ResourceIds.migationPinWrongPinText).text = incorrectPinText }
                }
            )

        // When the texts have no text value, PhoneNumberFormatter yields "", which NonBlankFilter
        // drops, so the description view keeps whatever it showed before.
        formattedTextObservable
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { logError(TAG, "formattedTextObservable failed", it) },
                onNext = {
                    requireView().findViewById<TextView>(ResourceIds.migrationPinText).text = it
                }
            )

        loadingSpinnerVisibility
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { logError(TAG, "loadingSpinnerVisibility failed", it) },
                onNext = { requireView().findViewById<View>(ResourceIds.migrationPinProgressLayout).visibility = it })

        // Put the phone number in the subject
        arguments?.getString(PIN_PHONE_NUMBER_KEY)?.let { phoneNumberSubject.onNext(it) }

        // Any edit clears the error state, and exactly four characters start verification. The ""
        // written by handleVerifyFailure also passes through here and only resets the display.
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).addTextChangedListener(object : TextWatcherCallbacks {
            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).setDisplayingError(false)
                requireView().findViewById<TextView>(ResourceIds.migationPinWrongPinText).visibility = View.INVISIBLE
                if (s.length == 4) {
                    migrationAnalytics.trackPhoneVerificationViewed(sendPin = true)
                    verifyPin()
                }
            }
        })
        // The field takes focus and the keyboard is toggled so the user can type straight away.
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).requestFocus()
        context?.let { KeyboardUtils.toggleKeyboard(it) }
        requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).setOnClickListener {
            requireView().findViewById<PinEditText>(ResourceIds.migationPinEditText).setDisplayingError(false)
            requireView().findViewById<TextView>(ResourceIds.migationPinWrongPinText).visibility = View.INVISIBLE
        }
        // Logs the cancel in both analytics systems before closing the whole host activity, not
        // just this fragment.
        requireView().findViewById<Button>(ResourceIds.migrationPinLaterButton).setOnClickListener {
            migrationAnalytics.trackPhoneVerificationViewed(later = true)
            analytics.logEvent(analyticsEvents.migrationVerifyCancelled(ClickTarget.LaterButton))
            activity?.finish()
        }

        requestMigrationTexts()
    }

    /**
     * Back presses are tracked as a cancel with ClickTarget.Other, then handled by BaseFragment.
     */
    override fun onBackPressed(): Boolean {
        migrationAnalytics.trackPhoneVerificationViewed(back = true)
        analytics.logEvent(analyticsEvents.migrationVerifyCancelled(ClickTarget.Other))
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Substitutes the phone number for the "[phonenumber]" placeholder; for example "Sent to
     * [phonenumber]" with "12345" gives "Sent to 12345". A null text gives "".
     */
    private class PhoneNumberFormatter : BiFunction<MigrationPinTexts, String, String> {
        override fun apply(t1: MigrationPinTexts, t2: String): String {
            return t1.text?.replace("[phonenumber]", t2) ?: ""
        }
    }

    /**
     * Rejects only the exact empty string, so whitespace-only text still passes.
     */
    private object NonBlankFilter : Predicate<String> {
        override fun test(it: String): Boolean {
            return (it != "")
        }
    }

    /**
     * A count of 0 or below hides the spinner with GONE; 1 or more, for example 2 overlapping
     * requests, shows it.
     */
    private object SpinnerVisibilityMapper : Function<Int, Int> {
        override fun apply(it: Int): Int {
            return if (it <= 0) View.GONE else View.VISIBLE
        }
    }

    companion object {
        private val TAG = MigrationPinFragment::class.java.simpleName
        /**
         * Shared by newInstance, which writes the phone number, and onViewCreated, which reads it
         * back.
         */
        private const val PIN_PHONE_NUMBER_KEY = "key_migration_phonenumber"

        /**
         * Carrying the phone number in the arguments Bundle means Android restores it when it
         * recreates the fragment.
         */
        fun newInstance(phoneNumber: String): MigrationPinFragment {
            val args = Bundle()
            args.putString(PIN_PHONE_NUMBER_KEY, phoneNumber)

            val fragment = MigrationPinFragment()
            fragment.arguments = args
            return fragment
        }
    }




}
