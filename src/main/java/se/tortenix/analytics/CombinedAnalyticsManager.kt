/*
 * Fans each analytics call out to several providers. Each provider is paired with a flag that
 * marks it enabled for untargeted events. Reset, user-property and user-id calls go to each
 * provider in the name map whatever its flag. logEvent goes to the enabled providers when the
 * event names none, and otherwise to each named provider, looked up by name. Each provider call is
 * wrapped so that an Exception goes to the ErrorLogger instead of propagating, and one failing
 * backend does not stop the calls to the rest.
 */
package se.tortenix.analytics

import android.util.Log

class CombinedAnalyticsManager(_providers : List<Pair<AnalyticsProvider,Boolean>>, private val exceptionLogger: ErrorLogger)  : AnalyticsManager {

    /**
     * Receives each Exception caught around a provider call, always tagged "CombinedAnalytics".
     */
    interface ErrorLogger {
        fun log(tag : String, exception: Exception)
    }

    /**
     * Keyed by providerName. toMap keeps the last pair for a duplicate name, so an earlier
     * provider with the same name gets no reset, property, user-id or named-event calls.
     */
    private val providersByName = _providers.map { Pair(it.first.providerName, it.first)  }.toMap()
    /**
     * Keeps the list order, and only the Boolean selects membership: [(A,true),(B,false)] gives
     * [A].
     */
    private val enabledProviders = _providers.asSequence().filter{ it.second }.map { it.first }.toList()

    override fun reset() {
        providersByName.iterator().forEach {
            resetProvider(it.value)
        }
    }

    override fun removeUserProperty(key: String) {
        providersByName.iterator().forEach {
            removeUserPropertyFrom(it.value, key)
        }
    }


    override fun setUserProperty(key: String, value: Any) {
        providersByName.iterator().forEach {
            setUserPropertyFor(it.value, key, value)
        }
    }

    override fun logEvent(event: AnalyticsEvent) {

        // An empty target list broadcasts to the enabled providers. A non-empty list can also
        // reach disabled ones, because the lookup uses the full name map.
        if(event.providerNames.isEmpty()) {
            enabledProviders.forEach {
                logEventTo(event, it, it.providerName)
            }
        } else {
            event.providerNames.forEach {
                // A name with no matching provider gives null here, which logEventTo reports as a
                // warning instead of failing.
                logEventTo(event, providersByName[it], it)
            }
        }

    }

    override fun setUserId(userID: String) {
        providersByName.iterator().forEach {
            setUserIdFor(it.value, userID)
        }
    }

    private fun traceEvent(eventName : String, providerName : String) {

    }

    /**
     * Only Exception subclasses are caught and handed to exceptionLogger, so an Error thrown by a
     * provider still propagates.
     */
    private fun logEventTo(event: AnalyticsEvent, provider: AnalyticsProvider?, providerName : String) {
        try {
            if(provider != null) {
                traceEvent(event.name, provider.providerName)
                provider.logEvent(event)
            } else {
                Log.w("CombinedAnalytics", "Could not find provider: $providerName to log analytic event.")
            }
        } catch (e : Exception) {
            exceptionLogger.log("CombinedAnalytics", e)
        }
    }

    private fun resetProvider(provider: AnalyticsProvider) {
        try {
            provider.reset()
        } catch (e : Exception) {
            exceptionLogger.log("CombinedAnalytics", e)
        }
    }

    private fun removeUserPropertyFrom(provider: AnalyticsProvider, key: String) {
        try {
            provider.removeUserProperty(key)
        } catch (e : Exception) {
            exceptionLogger.log("CombinedAnalytics", e)
        }
    }

    /**
     * Passes the id through unchanged. The nullable parameter matches AnalyticsProvider.setUserId,
     * though the manager only ever supplies a non-null id.
     */
    private fun setUserIdFor(provider: AnalyticsProvider, userId: String?) {
        try {
            provider.setUserId(userId)
        } catch (e : Exception) {
            exceptionLogger.log("CombinedAnalytics", e)
        }
    }

    private fun setUserPropertyFor(provider: AnalyticsProvider, key: String, value: Any) {
        try {
            provider.setUserProperty(key, value)
        } catch (e : Exception) {
            exceptionLogger.log("CombinedAnalytics", e)
        }
    }



}
