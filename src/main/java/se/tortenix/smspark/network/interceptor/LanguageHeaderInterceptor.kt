/*
 * Rewrites each outgoing OkHttp request to add an app_code query parameter, a custom user agent
 * header and a fixed Accept-Language header, then passes it on down the chain.
 */
package se.tortenix.smspark.network.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.preferences.SharedAppPreferences

class LanguageHeaderInterceptor(
        context: Context,
        private val language: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Every request carries the app code as a query parameter.
        val url = original.url()
                .newBuilder()
                .addQueryParameter("app_code", SharedAppPreferences.requireInstance().appCode)
                .build()

        // addHeader appends rather than replaces, so a request that already has either header will
        // carry it twice.
        val request = original
                .newBuilder()
                .url(url)
                .addHeader("x-user-agent", AppUtils.getUserAgent())
                .addHeader("Accept-Language", language)
                .build()
        return chain.proceed(request)
    }
}
