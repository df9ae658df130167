/*
 * Wraps a throwable and, on construction, tries to read an ApiError from the JSON error body of an
 * HTTP failure.
 */
package se.tortenix.smspark.network

import com.google.gson.GsonBuilder
import retrofit2.HttpException
import se.tortenix.smspark.api.model.ApiError

class ThrowableApiError(
        private val error: Throwable
) {

    /**
     * Computed once at construction, and null for non-HTTP throwables or a missing or unparseable
     * body.
     */
    val apiError: ApiError? = parseApiError(error)

    private fun parseApiError(e: Throwable): ApiError? {
        var apiError: ApiError? = null

        if (e is HttpException) {
            val gson = GsonBuilder().create()

            try {
                val errorBody = e.response()?.errorBody()?.string()
                apiError = gson.fromJson(errorBody, ApiError::class.java)
            } catch (throwable: Throwable) {
                // Ignore errors, parsing might fail.
            }

        }
        return apiError
    }
}
