package se.tortenix.smspark.fragment

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager

/**
 * Returns Any?, so callers cast to EasyParkAnalyticsManager; nothing is stored, so each invoke
 * repeats the lookup.
 */
class InjectEasyParkAnalyticsManager(
        private val callbacks: ComponentCallbacks,
        private val name: String?,
        private val scope: Scope,
        private val parameters: ParametersDefinition?
) : (() -> Any?) {
    override fun invoke(): Any? = callbacks.getKoin().get(EasyParkAnalyticsManager::class, name?.let { named(it) }, parameters)
}
