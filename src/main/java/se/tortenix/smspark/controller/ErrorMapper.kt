/*
 * Turns a Retrofit error into an ApiErrorEvent2 carrying the request URL. A 404 response gets a
 * fixed message; otherwise the response body is parsed as an ApiError.
 */
@file:JvmName("ErrorMapper")

package se.tortenix.smspark.controller

import retrofit.RetrofitError
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.event.ApiErrorEvent2

fun toEvent(error: RetrofitError): ApiErrorEvent2
{
    try{
        if (error.response != null && error.response.status == 404)
        {
            return ApiErrorEvent2(ApiError("Fel vid kontakt med server (kunde ej hittas - 404).").apply {
                errorCode = 404
                httpCode = 404
            }, error.url)
        }

        return ApiErrorEvent2(error.getBodyAs(ApiError::class.java) as ApiError, error.url)
    }
    catch (ex: Exception)
    {
        // Any exception while checking or parsing lands here, including a null body failing the
        // non-null cast. It is reported with code 503.
        val apiError = ApiError("Gick inte att ansluta till servern. Vänligen kontrollera din uppkoppling.")
        apiError.errorCode = 503
        apiError.httpCode = 503
        return ApiErrorEvent2(apiError, error.url)
    }
}
