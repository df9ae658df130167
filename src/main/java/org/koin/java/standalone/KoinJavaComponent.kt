package org.koin.java.standalone

import g.a.e.c_2
import org.koin.core.a_2
import org.koin.core.e.b_2

object KoinJavaComponent {

    @JvmStatic
    fun <T> a(clazz: Class<T>, name: String, scope: b_2?, parameters: () -> org.koin.core.parameter.a_2): T {
        return b().a(name, clazz.kotlin, scope, parameters)
    }

    @JvmStatic
    fun b(): a_2 {
        return c_2.b.a().g()
    }

    @JvmStatic
    fun <T> d(clazz: Class<T>, name: String = "", scope: b_2? = null, parameters: () -> org.koin.core.parameter.a_2 = org.koin.core.parameter.a()): Lazy<T> = lazy {
        a(clazz, name, scope, parameters)
    }

    @JvmStatic
    fun <T> c(clazz: Class<T>): Lazy<T> = d(clazz)
}
