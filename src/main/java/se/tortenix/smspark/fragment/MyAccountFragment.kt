/*
 * Shows the customer's account details on a swipe-to-refresh screen and reloads them over the
 * default EventBus. A sticky ResultEvent supplies the ParkingApi. Each DismissEvent, whether
 * posted when the view is created, on resume while visible or on pull-to-refresh, then asks that
 * API for the account. On success, showAccount fills the views and the email, customer number and
 * phone number go to the prompt, analytics, Crashlytics and migration manager. Button taps either
 * open alert dialogs or log an analytics event and post a RequestWebLoginEvent on the BusProvider
 * bus, which is a separate bus from the default EventBus.
 */
package se.tortenix.smspark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import retrofit.client.Response
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.BusProvider
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.api.model.Account
import se.tortenix.smspark.api.model.formattedString
import se.tortenix.smspark.event.ApiErrorEvent2
import se.tortenix.smspark.event.DismissEvent
import se.tortenix.smspark.event.RequestWebLoginEvent
import se.tortenix.smspark.event.ResultEvent
import se.tortenix.smspark.event.WebLoginTargetEvent
import se.tortenix.smspark.manager.MigrationManager
import se.tortenix.smspark.manager.prompt.EmailPrompt
import se.tortenix.smspark.controller.ApiCallback
import se.tortenix.smspark.service.ParkingApi
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.DialogUtils
import se.tortenix.smspark.util.SafeRunner
import se.tortenix.smspark.util.ViewUtils
import se.tortenix.smspark.util.md5

class MyAccountFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Stays null until the sticky ResultEvent arrives; while it is null, a DismissEvent turns the
     * spinner on but starts no request.
     */
    private var parkingApi: ParkingApi? = null
    /**
     * Holds the payment text from the last showAccount call for the payment info dialog; it is
     * empty until the first account load.
     */
    private var paymentInfo = ""
    private val emailPrompt: EmailPrompt by inject()
    private val migrationManager: MigrationManager by inject()
    /**
     * Assigned the inflated layout in onCreateView; the other methods look views up through the
     * fragment's view instead.
     */
    lateinit var root: View

    private val analyticsManager: AnalyticsManager by inject()
    private val analyticsEvents: AnalyticsEvents by inject()

    /**
     * The spinner turned on here is only turned off by an ApiErrorEvent2 or by the next successful
     * account reload.
     */
    private fun requestWebLogin(target: RequestWebLoginEvent.WebTarget) {
        getAnalyticsEventEnumForTarget(target)?.let { analyticsManager.logEvent(it) }

        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.isRefreshing = true
        BusProvider.getBus().post(RequestWebLoginEvent(target))
    }

    /**
     * Maps the four known targets to their analytics events; any other target returns null, so
     * requestWebLogin logs nothing for it.
     */
    private fun getAnalyticsEventEnumForTarget(target: RequestWebLoginEvent.WebTarget) =
        when (target) {
            RequestWebLoginEvent.WebTarget.INVOICES -> analyticsEvents.accountInvoicesTapped()
            RequestWebLoginEvent.WebTarget.RECEIPTS -> analyticsEvents.accountReceiptsTapped()
            RequestWebLoginEvent.WebTarget.PAYMENT -> analyticsEvents.accountChangePaymentTapped()
            RequestWebLoginEvent.WebTarget.SETTINGS -> analyticsEvents.accountSettingsTapped()
            else -> null
        }

    private fun logAccountLanded() = analyticsManager.logEvent(analyticsEvents.accountLanded())

    /**
     * Uses the text before the first '@' as the display name, so "abc@xyz" gives "abc".
     */
    private fun setNameFromEmail(email: String) {
        val nameText = email.indexOf('@').takeIf { it != -1 }?.let {
            email.substring(0, it)
        }
        // The name is only replaced when the e-mail contains an '@'
        if (nameText != null) {
            view?.findViewById<TextView>(ResourceIds.tvNameUser)?.text = ViewUtils.orDashIfBlank(nameText)
        }
    }

    /**
     * Hides the address, invoice, receipt and change-info views when cached data exists and shows
     * them otherwise, so the result follows AppUtils.hasCachedData() and not the account contents.
     */
    private fun setAddressVisibility() {
        val view = this.view
        val allAddressViews = listOf<View?>(
            view?.findViewById(ResourceIds.tvAddress),
            view?.findViewById(ResourceIds.ivAddress),
            view?.findViewById(ResourceIds.btnInvoice),
            view?.findViewById(ResourceIds.btnReceipt),
            view?.findViewById(ResourceIds.btnChangeCustomerInfo)
        )
        if (AppUtils.hasCachedData()) {
            ViewUtils.hideViews(*allAddressViews.toTypedArray())
        } else {
            ViewUtils.showViews(*allAddressViews.toTypedArray())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my_account, container, false)
        root = view
        return view
    }

    /**
     * Registration is undone only here, so the subscription outlives the view and callbacks must
     * tolerate a null view.
     */
    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The pager calls this when the page becomes visible; onResume covers the case where the page
     * is already visible when it resumes.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            logAccountLanded()
        }
    }

    override fun onResume() {
        super.onResume()

        // Only the visible page reloads and logs on resume, so off-screen pages in the pager do
        // not fetch.
        if (userVisibleHint) {
            EventBus.getDefault().post(DismissEvent())

            logAccountLanded()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(ResourceIds.ibInvoiceInfo)?.setOnClickListener(this)
        view.findViewById<ImageButton>(ResourceIds.ibPaymentInfo)?.setOnClickListener(this)
        view.findViewById<Button>(ResourceIds.btnInvoice)?.setOnClickListener(this)
        view.findViewById<Button>(ResourceIds.btnReceipt)?.setOnClickListener(this)
        view.findViewById<Button>(ResourceIds.btnPayment)?.setOnClickListener(this)
        view.findViewById<Button>(ResourceIds.btnChangeCustomerInfo)?.setOnClickListener(this)
        view.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.setOnRefreshListener(this)

        // onViewCreated can run again for the same attached fragment, and EventBus throws if an
        // object registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Registration comes first, so this fragment's own onReloadAccount receives the event and
        // starts the first load.
        EventBus.getDefault().post(DismissEvent())
    }

    /**
     * Pull-to-refresh reuses the DismissEvent path, so every other DismissEvent subscriber on the
     * default bus also receives it.
     */
    override fun onRefresh() {
        EventBus.getDefault().post(DismissEvent())
    }

    /**
     * Every view lookup is null-safe, so a call after the view is gone updates nothing, although
     * paymentInfo is still stored.
     */
    fun showAccount(accountInfo: Account) {
        val customer = accountInfo.customer
        val address = customer?.formattedAddressString()
        val emailString = accountInfo.customer?.email
        // The next payment row is hidden when nextInvoice is null or blank and shown again on a
        // later load that has a value.
        if (accountInfo.nextInvoice.isNullOrBlank()) {
            ViewUtils.hideViews(view?.findViewById<TextView>(ResourceIds.tvNextPayment))
        } else {
            ViewUtils.showViews(view?.findViewById<TextView>(ResourceIds.tvNextPayment))
            view?.findViewById<TextView>(ResourceIds.tvNextPayment)?.text =
                ViewUtils.orDashIfBlank(accountInfo.nextInvoice)
        }
        paymentInfo = accountInfo.paymentInfo.formattedString()

        view?.findViewById<TextView>(ResourceIds.tvCustomerNumber)?.text =
            ViewUtils.orDashIfBlank(customer?.customerNumber)
        // The counts pass through toString, so a count of 0 is displayed as "0".
        view?.findViewById<TextView>(ResourceIds.tvInvoice)?.text =
            ViewUtils.orDashIfBlank(accountInfo.unpaidInvoices.toString())
        view?.findViewById<TextView>(ResourceIds.tvParkingsUnpaid)?.text =
            ViewUtils.orDashIfBlank(accountInfo.notInvoicedParkings.toString())
        view?.findViewById<TextView>(ResourceIds.tvCurrentPayment)?.text =
            ViewUtils.orDashIfBlank(accountInfo.paymentMethod)
        view?.findViewById<TextView>(ResourceIds.tvMobileNumber)?.text =
            ViewUtils.orDashIfBlank(customer?.cellphoneNumber)
        // A missing email is marked in red with a placeholder string; the colour is reset to black
        // when an email is present, because the view keeps its colour between loads.
        if (emailString.isNullOrBlank()) {
            context?.let {
                view?.findViewById<TextView>(ResourceIds.tvEmail)?.setTextColor(
                    ContextCompat.getColor(it, R.color.sms_park_red)
                )
            }
            view?.findViewById<TextView>(ResourceIds.tvEmail)?.text =
                resources.getText(R.string.customer_email_missing)
        } else {
            context?.let {
                view?.findViewById<TextView>(ResourceIds.tvEmail)?.setTextColor(
                    ContextCompat.getColor(it, R.color.black_text)
                )
            }
            view?.findViewById<TextView>(ResourceIds.tvEmail)?.text = ViewUtils.orDashIfBlank(emailString)
        }

        view?.findViewById<TextView>(ResourceIds.tvAddress)?.text = ViewUtils.orDashIfBlank(address)
        setAddressVisibility()

        // With cached data and an email present, the name comes from the email; otherwise it is
        // the customer's full name.
        if (AppUtils.hasCachedData() && emailString != null) {
            setNameFromEmail(emailString)
        } else {
            view?.findViewById<TextView>(ResourceIds.tvNameUser)?.text =
                ViewUtils.orDashIfBlank(customer?.fullName)
        }
    }

    /**
     * Any ApiErrorEvent2 on the default bus stops the spinner, whichever request failed.
     */
    @Subscribe
    fun onApiErrorEvent(event: ApiErrorEvent2) {
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.isRefreshing = false
    }

    /**
     * Each action runs inside SafeRunner.runSafely; the two info buttons show dialogs, and the
     * others start a web login.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnInvoice -> SafeRunner.runSafely {
                requestWebLogin(RequestWebLoginEvent.WebTarget.INVOICES)
            }
            R.id.btnReceipt -> SafeRunner.runSafely {
                requestWebLogin(RequestWebLoginEvent.WebTarget.RECEIPTS)
            }
            R.id.btnChangeCustomerInfo -> SafeRunner.runSafely {
                requestWebLogin(RequestWebLoginEvent.WebTarget.SETTINGS)
            }
            // Shows the paymentInfo cached by the last showAccount call, so before any load it
            // reflects the empty initial value.
            R.id.ibPaymentInfo -> SafeRunner.runSafely {
                DialogUtils.showAlert(
                    context, getString(R.string.current_payment_title), ViewUtils.orDashIfBlank(paymentInfo)
                )
            }
            R.id.ibInvoiceInfo -> SafeRunner.runSafely {
                DialogUtils.showAlert(
                    context, getString(R.string.invoice_title), getString(R.string.info_invoice_time)
                )
            }
            R.id.btnPayment -> SafeRunner.runSafely {
                requestWebLogin(RequestWebLoginEvent.WebTarget.PAYMENT)
            }
        }
    }

    /**
     * Because the subscription is sticky, the last posted ResultEvent is delivered as soon as the
     * fragment registers, so the API is normally set before the first DismissEvent.
     */
    @Subscribe(sticky = true)
    fun onParkingApiEvent(event: ResultEvent) {
        parkingApi = event.result
    }

    /**
     * Forwards the target to the BusProvider bus without the analytics logging that
     * requestWebLogin does.
     */
    @Subscribe
    fun onOpenURLEvent(event: WebLoginTargetEvent) {
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.isRefreshing = true
        BusProvider.getBus().post(RequestWebLoginEvent(event.webTarget))
    }

    @Subscribe
    fun onReloadAccount(event: DismissEvent) {
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.isRefreshing = true
        // The response can arrive after the fragment has left its activity, so view lookups are
        // null-safe and the whole handler is wrapped below.
        parkingApi?.getAccountDetails(object : ApiCallback<Account>() {
            override fun success(account: Account?, response: Response?) {
                // Fragment.getResources throws IllegalStateException when the fragment is
                // detached, which showAccount can hit; the exception is reported instead of
                // crashing.
                try {
                    view?.findViewById<SwipeRefreshLayout>(ResourceIds.swToRefreshMyAccount)?.isRefreshing =
                        false
                    account?.let {
                        showAccount(it)
                        // A missing email becomes "", which clears the prompt's email and sets
                        // "Has Email" to false.
                        val email = it.customer?.email ?: ""
                        emailPrompt.setEmail(email)
                        analyticsManager.setUserProperty("Has Email", email.isNotBlank())
                        // Analytics receives only the MD5 of the customer number, while
                        // Crashlytics receives the number unhashed.
                        it.customer?.customerNumber?.let { number ->
                            analyticsManager.setUserId(number.md5())
                            FirebaseCrashlytics.getInstance().setUserId(number)
                        }
                        // The migration manager gets the raw cellphone number, not the formatted
                        // one shown in the view.
                        it.customer?.rawCellphoneNumber?.let { number ->
                            migrationManager.setPhoneNumber(number)
                        }
                    }
                } catch (e: IllegalStateException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }
}
