package org.koin.java.standalone

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object KoinJavaComponent {

    @JvmStatic
    fun <T : Any> a(clazz: Class<T>, name: String, scope: Scope?, parameters: () -> DefinitionParameters): T {
        val qualifier = if (name.isEmpty()) null else named(name)
        return scope?.get(clazz.kotlin, qualifier, parameters) ?: b().get(clazz.kotlin, qualifier, parameters)
    }

    @JvmStatic
    fun b(): Koin {
        return GlobalContext.get()
    }

    @JvmStatic
    fun <T : Any> d(clazz: Class<T>, name: String = "", scope: Scope? = null, parameters: () -> DefinitionParameters = { DefinitionParameters() }): Lazy<T> = lazy {
        a(clazz, name, scope, parameters)
    }

    @JvmStatic
    fun <T : Any> c(clazz: Class<T>): Lazy<T> = d(clazz)
}
