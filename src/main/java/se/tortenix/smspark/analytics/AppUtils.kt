/*
 * Holds two helpers. One checks whether a given package is installed. The other maps displayed
 * payment-method labels to fixed English analytics names.
 */
package se.tortenix.smspark.analytics

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

object AppUtils {

    fun hasWearableApp(context: Context): Boolean {
        // getPackageInfo throws when the package is absent, and any throwable, not only that one,
        // yields false.
        return try {
            context.packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA)
            true
        } catch (ignored: Throwable) {
            false
        }
    }

    /**
     * Compares the input, ignoring case, against several spellings of each label in the order
     * below and returns the first match; for example "not set" gives "Not Set". A null input
     * matches none of them, so it reaches the end, is recorded as "Unknown payment method: null"
     * and returns "Unknown".
     */
    fun mapPaymentMethod(input: String?): String {

        val setOrNoValue = input.equals("Ej valt", ignoreCase = true) || input.equals("Not set", ignoreCase = true) || input.equals("Ikke valgt", ignoreCase = true)
        if(setOrNoValue) {
            return "Not Set"
        }

        val paperInvoice = input.equals("Pappersfaktura", ignoreCase = true) || input.equals("Paper invoice", ignoreCase = true) || input.equals("Papirfaktura", ignoreCase = true)
        if(paperInvoice) {
            return "Paper Invoice"
        }

        val smsInvoice = input.equals("SMS-faktura", ignoreCase = true) || input.equals("SMS invoice", ignoreCase = true)
        if(smsInvoice) {
            return "SMS Invoice"
        }

        val emailInvoice = input.equals("Epost-faktura", ignoreCase = true) || input.equals("E-mail invoice", ignoreCase = true) || input.equals("E-post-faktura", ignoreCase = true)
        if(emailInvoice) {
            return "E-Mail Invoice"
        }

        val creditCard = input.equals("Betalkort", ignoreCase = true) || input.equals("Payment card", ignoreCase = true) || input.equals("Betalingskort", ignoreCase = true)
        if(creditCard) {
            return "Credit Card"
        }

        // Each unmatched input is reported to Crashlytics as a non-fatal exception before the
        // fallback value is returned.
        FirebaseCrashlytics.getInstance().recordException(Throwable("Unknown payment method: $input"))
        return "Unknown"
    }
}
