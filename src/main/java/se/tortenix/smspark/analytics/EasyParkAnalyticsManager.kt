/*
 * Sends migration-flow screen events to Mixpanel through MixpanelWrapper, so a null MixpanelAPI
 * turns every call into a logged no-op. Each track method starts from fresh base properties and
 * adds one boolean per action on that screen, all false unless the caller passes true. identify
 * runs only while the flag stored in PreferencesStore is unset. reset clears both Mixpanel and
 * that flag, so the next identify applies again.
 */
package se.tortenix.smspark.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import se.tortenix.smspark.util.AppUtils.logDebug

class EasyParkAnalyticsManager(mixpanelApi: MixpanelAPI?, private val prefs: PreferencesStore) {

    private val mixpanel = MixpanelWrapper(mixpanelApi)

    /**
     * Builds a new object on each call, so keys added for one event never carry into another.
     */
    private fun createBaseProperties(): JSONObject {
        return JSONObject().apply {
            put("Migration", "SMSPark")
            put("App Flow", "SMSPark")
        }
    }

    fun flush() {
        mixpanel.flush()
    }

    fun reset() {
        mixpanel.reset()
        prefs.clear()
    }

    /**
     * Skipped while the stored flag is true. For example, a second call with a different profileId
     * changes nothing until reset is called.
     */
    fun identify(profileId: String, migrationId: String) {
        if (!prefs.isIdentifiersSet()) {
            mixpanel.identify(profileId)
            mixpanel.setPeopleProperty("SMSPark Migration Id", migrationId)
            prefs.setIdentifiersSet(true)
        } else {
            logDebug("EasyParkAnalyticsManager", "Identifier already set.")
        }
    }

    fun trackMigrationConfirmationViewed(
        openEasyPark: Boolean = false,
        continueWithSmsPark: Boolean = false
    ) {
        val props = createBaseProperties().apply {
            put("Open EasyPark", openEasyPark)
            put("Continue with SMSPark", continueWithSmsPark)
        }
        mixpanel.trackEvent("SMSPark Migration Confirmation Screen Viewed", props)
    }

    /**
     * With no arguments every flag goes out false. trackMigrationInfoViewed(later = true) sends
     * Later as true and the other three as false, alongside Migration and App Flow.
     */
    fun trackMigrationInfoViewed(
        transferToEasyPark: Boolean = false,
        readMore: Boolean = false,
        later: Boolean = false,
        back: Boolean = false
    ) {
        val props = createBaseProperties().apply {
            put("Transfer to EasyPark", transferToEasyPark)
            put("Read More", readMore)
            put("Later", later)
            put("Back", back)
        }
        mixpanel.trackEvent("SMSPark Migration Info Screen Viewed", props)
    }

    fun trackPhoneConfirmationViewed(
        confirm: Boolean = false,
        later: Boolean = false,
        back: Boolean = false
    ) {
        val props = createBaseProperties().apply {
            put("Confirm", confirm)
            put("Later", later)
            put("Back", back)
        }
        mixpanel.trackEvent("SMSPark Migration Phone Confirmation Viewed", props)
    }

    fun trackPhoneVerificationViewed(
        sendPin: Boolean = false,
        later: Boolean = false,
        back: Boolean = false
    ) {
        val props = createBaseProperties().apply {
            put("Send PIN", sendPin)
            put("Later", later)
            put("Back", back)
        }
        mixpanel.trackEvent("SMSPark Migration Phone Verification Viewed", props)
    }

    fun trackReviewInfoViewed(
        downloadEasyPark: Boolean = false,
        transferToEasyPark: Boolean = false,
        later: Boolean = false,
        back: Boolean = false,
        dataSent: Boolean = false
    ) {
        val props = createBaseProperties().apply {
            put("Download EasyPark", downloadEasyPark)
            put("Transfer to EasyPark", transferToEasyPark)
            put("Later", later)
            put("Back", back)
            put("Data Sent", dataSent)
        }
        mixpanel.trackEvent("SMSPark Migration Review Info Viewed", props)
    }

    /**
     * The zone number is the only property added to the base ones.
     */
    fun trackZoneInactiveViewed(zoneNumber: Int) {
        val props = createBaseProperties().apply {
            put("Zone Number", zoneNumber)
        }
        mixpanel.trackEvent("SMSPark Migration Zone Inactive Screen Viewed", props)
    }
}
