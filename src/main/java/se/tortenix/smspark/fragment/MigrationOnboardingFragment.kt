/*
 * Shows a migration onboarding screen whose header, main text, paragraph list, button labels and
 * read-more link all come from one network fetch. onViewCreated first subscribes the views to a
 * set of BehaviorSubjects, then calls requestMigrationTexts, which pushes each field of the
 * response that is present into its subject. Derived streams turn the read-more link into the
 * button's visibility and the active-request count into the spinner's visibility. The read-more
 * button opens the latest link in a browser, the transfer button notifies the host activity, and
 * the later button closes the activity. Every subscription is bound to the fragment lifecycle.
 */
package se.tortenix.smspark.fragment

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.MigrationFlowCallbacks
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.adapters.ParagraphAdapter
import se.tortenix.smspark.adapters.ParagraphAdapter.ParagraphItem
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.ClickTarget
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.model.Paragraph
import se.tortenix.smspark.network.ThrowableApiError
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.countActiveRequests
import se.tortenix.smspark.util.preventDoubleClick
import se.tortenix.smspark.util.subscribeOnNetworkThread
import se.tortenix.smspark.util.browser.WebBrowser

class MigrationOnboardingFragment : BaseFragment() {

    companion object {
        private val TAG = MigrationOnboardingFragment::class.java.simpleName

        /**
         * Takes no arguments, because all content is fetched after the view is created.
         */
        fun create(): MigrationOnboardingFragment {
            return MigrationOnboardingFragment()
        }
    }

    private val migrationManager by inject<MigrationManager>()
    private val browserHelper by inject<WebBrowser>()
    private val analytics: AnalyticsManager by inject()
    private val analyticsEvents by inject<AnalyticsEvents>()
    private val migrationAnalytics by inject<EasyParkAnalyticsManager>()

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: ParagraphAdapter

    /**
     * Each text subject starts as an empty string, so the views show empty text until the fetch
     * delivers a value. A BehaviorSubject replays its latest value to each new subscriber, so a
     * recreated view gets the texts already fetched.
     */
    private val headerTextSubject = BehaviorSubject.createDefault("")
    private val mainTextSubject = BehaviorSubject.createDefault("")
    private val transferButtonTextSubject = BehaviorSubject.createDefault("")
    private val laterButtonTextSubject = BehaviorSubject.createDefault("")
    private val readMoreButtonTextSubject = BehaviorSubject.createDefault("")

    /**
     * The adapter holds this same list instance, so it is changed in place by the paragraph
     * subscription and never reassigned.
     */
    private val paragraphItems = mutableListOf<ParagraphItem>()

    private val paragraphsSubject = BehaviorSubject.createDefault(listOf<Paragraph>())
    /**
     * Wraps each Paragraph model in a ParagraphItem for the adapter. An empty model list yields an
     * empty item list, which clears the RecyclerView.
     */
    private val paragraphItemListObservable = paragraphsSubject.map { paragraphModels ->
        if (paragraphModels.isNotEmpty()) {
            paragraphModels.map { model -> ParagraphItem(model) }
        } else {
            listOf()
        }
    }

    private val readMoreLinkSubject = BehaviorSubject.createDefault("")
    /**
     * A blank link, whether empty or whitespace only, maps to GONE. The default "" therefore keeps
     * the read-more button hidden until the fetch supplies a non-blank link.
     */
    private val readMoreButtonVisibility = readMoreLinkSubject.map { readMoreLink ->
        if (readMoreLink.isBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Passed to countActiveRequests in requestMigrationTexts. Any count above zero shows the
     * progress layout, and zero or a negative count hides it.
     */
    private val loadingCountSubject = BehaviorSubject.createDefault(0)
    private val loadingSpinnerVisibility = loadingCountSubject.map { count ->
        if (count <= 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Only an activity implementing MigrationFlowCallbacks is notified; otherwise the host is left
     * open.
     */
    private fun finishHost() {
        val callbacks = activity as? MigrationFlowCallbacks
        if (callbacks != null) {
            callbacks.onOnboardingFinished()
        }
    }

    /**
     * Uses the server's user-facing message when the error carries a parsed apiError. Otherwise it
     * falls back to the generic resource strings.
     */
    private fun showError(error: ThrowableApiError) {
        val apiError = error.apiError
        if (apiError != null) {
            showErrorDialog(getString(R.string.error_message_title), apiError.errorMessageUser)
        } else {
            showErrorFromResources(R.string.error_message_title,
                    R.string.something_went_wrong_server_message)
        }
    }

    @SuppressLint("CheckResult")
    private fun requestMigrationTexts() {
        // Work runs on the network thread, but results are observed on the main thread, so the
        // subject updates and showError touch views on the UI thread. Each field is pushed only
        // when it is non-null. A missing field keeps the subject's previous value, starting from
        // the empty string or the empty list.
        migrationManager.getMigrationText(true)
                .subscribeOnNetworkThread()
                .observeOn(AndroidSchedulers.mainThread())
                .countActiveRequests(loadingCountSubject)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            AppUtils.logDebug(TAG, "Fetch of migration texts failed.")
                            showError(ThrowableApiError(it))
                        },
                        onNext = { migrationTexts ->
                            AppUtils.logDebug(TAG, "Fetch of migration texts succeeded.")
                            migrationTexts?.readMoreLink?.run { readMoreLinkSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.header?.run { headerTextSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.mainText?.run { mainTextSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.paragraphs?.run { paragraphsSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.buttonGetStarted?.run { transferButtonTextSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.buttonLater?.run { laterButtonTextSubject.onNext(this) }
                            migrationTexts?.migrationOnboardingTexts?.buttonReadMore?.run { readMoreButtonTextSubject.onNext(this) }
                        }
                )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_migration_onboarding, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fires on every view creation, so recreating the view logs the screen as viewed again.
        migrationAnalytics.trackMigrationInfoViewed()
        viewManager = LinearLayoutManager(this.context)
        // The adapter is built over the shared paragraphItems list before any paragraphs arrive.
        viewAdapter = ParagraphAdapter(paragraphItems)

        requireView().findViewById<RecyclerView>(ResourceIds.migrationOnboardingParagraphs).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        val readMoreButton = requireView().findViewById<Button>(ResourceIds.migrationOnboardingReadMoreButton)
        // withLatestFrom pairs each click with the current link. Because readMoreLinkSubject
        // starts with a default value, it always has a latest value, so no click is dropped for
        // lack of one.
        readMoreButton.clicks().preventDoubleClick().withLatestFrom(readMoreLinkSubject, BiFunction<Any, String, String> { _, link -> link }).bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "Read More-button click failed", it) },
                onNext = { readMoreLink ->
                    migrationAnalytics.trackMigrationInfoViewed(readMore = true)
                    analytics.logEvent(analyticsEvents.migrationOnboardingReadMoreTapped())
                    context?.run {
                        // Even though the button is hidden while the link is blank, this check
                        // stops Uri.parse and openUri from running on an empty link.
                        if (readMoreLink.isNotBlank()) {
                            val readMoreUri = Uri.parse(readMoreLink)
                            browserHelper.openUri(this, readMoreUri)
                        }
                    }
                }
        )

        // Transfer only logs analytics and notifies the host through finishHost. If the activity
        // does not implement the callbacks, the screen stays open.
        val transferButton = requireView().findViewById<Button>(ResourceIds.migrationOnboardingTransferButton)
        transferButton.clicks().preventDoubleClick().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "Transfer-button click failed", it) },
                onNext = {
                    migrationAnalytics.trackMigrationInfoViewed(transferToEasyPark = true)
                    analytics.logEvent(analyticsEvents.migrationOnboardingNextTapped())
                    finishHost()
                }
        )

        // Unlike transfer, "later" finishes the activity directly instead of going through
        // MigrationFlowCallbacks.
        val laterButton = requireView().findViewById<Button>(ResourceIds.migrationOnboardingLaterButton)
        laterButton.clicks().preventDoubleClick().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "Later-button click failed", it) },
                onNext = {
                    migrationAnalytics.trackMigrationInfoViewed(later = true)
                    analytics.logEvent(analyticsEvents.migrationOnboardingCancelled(ClickTarget.LaterButton))
                    activity?.finish()
                }
        )

        // hide() exposes the subject only as an Observable, so nothing here can push values into
        // it. The view is looked up on each emission, and the current value arrives as soon as the
        // subscription is made.
        headerTextSubject.hide().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "headerTextSubject failed", it) },
                onNext = { headerText ->
                    requireView().findViewById<TextView>(ResourceIds.migrationOnboardingHeaderText).apply {
                        text = headerText
                    }
                }
        )

        mainTextSubject.hide().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "mainTextSubject failed", it) },
                onNext = { mainText ->
                    requireView().findViewById<TextView>(ResourceIds.migrationOnboardingMainText).apply {
                        text = mainText
                    }
                }
        )

        readMoreButtonTextSubject.hide().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "readMoreButtonTextSubject failed", it) },
                onNext = { readMoreButtonText ->
                    requireView().findViewById<Button>(ResourceIds.migrationOnboardingReadMoreButton).apply {
                        text = readMoreButtonText
                    }
                }
        )

        transferButtonTextSubject.hide().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "transferButtonTextSubject failed", it) },
                onNext = { transferButtonText ->
                    requireView().findViewById<Button>(ResourceIds.migrationOnboardingTransferButton).apply {
                        text = transferButtonText
                    }
                }
        )

        laterButtonTextSubject.hide().bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "laterButtonTextSubject failed", it) },
                onNext = { laterButtonText ->
                    requireView().findViewById<Button>(ResourceIds.migrationOnboardingLaterButton).apply {
                        text = laterButtonText
                    }
                }
        )

        // Applies the visibility derived from the read-more link. It is re-evaluated each time a
        // new link is pushed.
        readMoreButtonVisibility.bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "readMoreButtonVisibility failed", it) },
                onNext = { visibility ->
                    requireView().findViewById<Button>(ResourceIds.migrationOnboardingReadMoreButton).apply {
                        this.visibility = visibility
                    }
                }
        )

        // Clearing and then refilling keeps the list instance the adapter holds, and
        // notifyDataSetChanged tells the adapter to redraw everything. Assigning a new list here
        // would leave the adapter showing the old one.
        paragraphItemListObservable.bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "paragraphItemListObservable failed", it) },
                onNext = { paragraphItemList ->
                    paragraphItems.clear()
                    paragraphItems.addAll(paragraphItemList)
                    viewAdapter.notifyDataSetChanged()
                }
        )

        // Shows the progress overlay only while requests counted through loadingCountSubject are
        // active.
        loadingSpinnerVisibility.bindToLifecycle(this).subscribeBy(
                onError = { AppUtils.logError(TAG, "loadingSpinnerVisibility failed", it) },
                onNext = { visibility ->
                    requireView().findViewById<FrameLayout>(ResourceIds.migrationOnboardingProgressLayout).apply {
                        this.visibility = visibility
                    }
                }
        )

        // Called after every subscription is in place. Because the subjects replay their latest
        // value, a response arriving at any time still reaches the views.
        requestMigrationTexts()
    }

    /**
     * Records the back press as a cancel with ClickTarget.Other, then returns whatever
     * BaseFragment's own handling decides.
     */
    override fun onBackPressed(): Boolean {
        migrationAnalytics.trackMigrationInfoViewed(back = true)
        analytics.logEvent(analyticsEvents.migrationOnboardingCancelled(ClickTarget.Other))
        return super.onBackPressed()
    }
}
