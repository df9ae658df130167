/*
 * Builds one Retrofit-backed MigrationService and keeps it in a shared holder for later lookup.
 * initialize must run before getService, because reading the holder's lateinit field before it is
 * set throws. Each call to initialize replaces the stored service.
 */
package se.tortenix.smspark.network

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import se.tortenix.smspark.network.interceptor.LanguageHeaderInterceptor
import se.tortenix.smspark.migration.MigrationService
import se.tortenix.smspark.util.AppUtils

internal class ParkServiceFactory private constructor() {

    private fun buildService(context: Context, urlBase: String): MigrationService {

        val client = OkHttpClient.Builder()

        // The language is read once here and fixed in the interceptor, so requests keep it until
        // initialize runs again.
        client.addInterceptor(LanguageHeaderInterceptor(context, AppUtils.getLocaleLanguage(context.resources)))

        val newRetrofit = Retrofit.Builder()
        // Gson converts bodies, and the RxJava2 adapter lets service methods return RxJava2 types.
        newRetrofit
                .baseUrl(urlBase)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        return newRetrofit.build().create(MigrationService::class.java)
    }

    companion object ParkServiceProvider {

        fun getService(): MigrationService {
            return ServiceHolder.service
        }

        fun initialize(context: Context, baseUrl: String) {
            ServiceHolder.service = ParkServiceFactory().buildService(context, baseUrl)
        }

        private object ServiceHolder {
            lateinit var service: MigrationService
        }

    }

}
