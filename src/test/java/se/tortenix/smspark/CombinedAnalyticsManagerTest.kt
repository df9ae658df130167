/*
 * Checks how CombinedAnalyticsManager spreads calls over its providers, each paired with an
 * enabled flag. Three fakes write into one log shared with the error logger: an enabled one, a
 * disabled one, and an enabled one that throws. Each test can therefore assert the exact order of
 * everything that happened. JUnit builds a new instance per test, so the log always starts empty.
 */
package se.tortenix.smspark

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.tortenix.analytics.AnalyticsEvent
import se.tortenix.analytics.AnalyticsProvider
import se.tortenix.analytics.CombinedAnalyticsManager

@RunWith(RobolectricTestRunner::class)
class CombinedAnalyticsManagerTest {
    private val log = mutableListOf<String>()

    /**
     * Inner so that it writes to the test's log. failing makes only setUserProperty and logEvent
     * throw, while reset always records.
     */
    private inner class Provider(override val providerName: String, private val failing: Boolean = false) : AnalyticsProvider {
        override fun reset() { log += "$providerName reset" }
        override fun removeUserProperty(property: String) {}
        override fun setUserProperty(property: String, value: Any) {
            if (failing) throw IllegalStateException("down")
            log += "$providerName $property=$value"
        }
        override fun logEvent(event: AnalyticsEvent) {
            if (failing) throw IllegalStateException("down")
            log += "$providerName ${event.name}"
        }
        override fun setUserId(userId: String?) {}
    }

    /**
     * An empty providers list means the event names no providers.
     */
    private fun event(name: String, vararg providers: String) = object : AnalyticsEvent {
        override val name = name
        override val attributes = emptyMap<String, Any?>()
        override val providerNames = providers.toList()
    }

    private val manager = CombinedAnalyticsManager(
            listOf(Provider("on") to true, Provider("off") to false, Provider("broken", failing = true) to true),
            object : CombinedAnalyticsManager.ErrorLogger {
                override fun log(tag: String, exception: Exception) { log += "error ${exception.message}" }
            })

    @Test
    fun anEventWithoutProvidersGoesToTheEnabledOnesAndOneNamingProvidersGoesToThoseEvenIfDisabled() {
        manager.logEvent(event("a"))
        manager.logEvent(event("b", "off", "unknown"))
        // Trace: "a" names no provider, so it reaches the enabled "on" and "broken", and broken's
        // exception is logged, not thrown. "b" names "off", which receives it even though
        // disabled; "unknown" matches no provider and adds nothing.
        assertEquals(listOf("on a", "error down", "off b"), log)
    }

    @Test
    fun userPropertiesAndResetReachEveryProviderAndAFailingOneIsReportedNotThrown() {
        manager.setUserProperty("Has Email", true)
        manager.reset()
        // The property and reset reach every provider, even the disabled one. Broken's reset
        // succeeds because only its property and event calls throw.
        assertEquals(listOf("on Has Email=true", "off Has Email=true", "error down", "on reset", "off reset", "broken reset"), log)
    }
}
