package se.tortenix.smspark.fragment

import android.content.ComponentCallbacks
import g.a.a.a.a.a_2
import org.koin.core.e.b_2
import org.koin.core.instance.c_2
import se.tortenix.analytics.AnalyticsManager

/**
 * Returns Any?, so callers cast to AnalyticsManager; nothing is stored, so each invoke repeats the
 * lookup.
 */
class InjectAnalyticsManager(
        private val callbacks: ComponentCallbacks,
        private val name: String?,
        private val scope: b_2,
        private val parameters: (() -> Any?)?
) : (() -> Any?) {
    override fun invoke(): Any? = a_2.a(callbacks).b().n<AnalyticsManager>(c_2(name, AnalyticsManager::class, scope, parameters))
}
