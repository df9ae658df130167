/*
 * Guards each Mixpanel call against a null MixpanelAPI. Every method logs and returns when the
 * instance is null; otherwise it logs the action and forwards it. Callers therefore need no null
 * checks of their own.
 */
package se.tortenix.smspark.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import se.tortenix.smspark.util.AppUtils.logDebug

class MixpanelWrapper(private val mixpanel: MixpanelAPI?) {

    fun flush() {
        if (mixpanel == null) {
            logDebug("MixpanelWrapper", "Mixpanel API not initialized. Skipping flush.")
            return
        }

        logDebug("MixpanelWrapper", "Flushing events.")
        mixpanel.flush()
    }

    fun reset() {
        if (mixpanel == null) {
            logDebug("MixpanelWrapper", "Mixpanel API not initialized. Skipping reset.")
            return
        }

        logDebug("MixpanelWrapper", "Resetting user id and props.")
        mixpanel.reset()
    }

    /**
     * Sets the same id as the event distinct id and as the people profile id, so people properties
     * set later are tied to it.
     */
    fun identify(id: String) {
        if (mixpanel == null) {
            logDebug("MixpanelWrapper", "Mixpanel API not initialized. Skipping setting user identifier.")
            return
        }

        logDebug("MixpanelWrapper", "Setting user identifier to $id.")
        mixpanel.identify(id)
        mixpanel.people.identify(id)
    }

    fun setPeopleProperty(name: String, value: String) {
        if (mixpanel == null) {
            logDebug("MixpanelWrapper", "Mixpanel API not initialized. Skipping setting people property $name")
            return
        }

        logDebug("MixpanelWrapper", "Setting people property: $name with value: $value.")
        mixpanel.people.set(name, value)
    }

    fun trackEvent(name: String, props: JSONObject) {
        if (mixpanel == null) {
            logDebug("MixpanelWrapper", "Mixpanel API not initialized. Skipping event: $name with props: $props")
            return
        }

        // Logs "-" when the library reports no distinct id.
        logDebug("MixpanelWrapper", "Tracking event: $name with props: $props \nDistinct id for user: ${mixpanel.distinctId ?: "-"}")
        mixpanel.track(name, props)
    }
}
