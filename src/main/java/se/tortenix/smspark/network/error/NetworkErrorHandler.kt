package se.tortenix.smspark.network.error

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Consumer
import retrofit2.HttpException
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.network.error.notify.ErrorMessenger
import se.tortenix.smspark.network.error.notify.EventBusErrorMessenger
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Usable directly as an RxJava error consumer. By default it posts to the event buses and uses the
 * 404 text as its fallback message.
 */
class NetworkErrorHandler @JvmOverloads constructor(
        private val context: Context,
        private val errorMessenger: ErrorMessenger = EventBusErrorMessenger(),
        private val defaultErrorMessageId: Int = R.string.error_http_404
) : Consumer<Throwable> {

    private val gson = GsonBuilder().create()

    /**
     * Construct an [ApiError] instance from the given [messageId] and [errorCode].
     */
    private fun buildApiError(messageId: Int, errorCode: Int): ApiError {
        return ApiError(context.getString(messageId)).also {
            it.errorCode = errorCode
            // Both codes always carry the same value.
            it.httpCode = errorCode
        }
    }

    /**
     * Create a generic "connection error" object, [ApiError].
     */
    private fun createConnectionError(): ApiError {
        // Reported as 503 even though no response ever arrived.
        return buildApiError(R.string.failed_to_connect_to_server_message, 503)
    }

    /**
     * Create a generic "I don't know what went wrong" object, [ApiError].
     */
    private fun createServerError(): ApiError {
        return buildApiError(R.string.something_went_wrong_server_message, 503)
    }

    /**
     * Receives a throwable (can contain one or more exceptions) and forwards each exceptions
     * to [handleError]. If an exception isn't handled ("false" returned from [handleError])
     * it will be forwarded to Firebase Crashlytics.
     */
    private fun reportError(throwable: Throwable) {
        // Iterate over one or more exceptions.
        (if (throwable is CompositeException) throwable.exceptions else listOf(throwable))
                .map { Pair(it, handleError(it)) }
                .filter { (_, isHandled) -> !isHandled }
                .map { (exception, _) -> exception }
                .let { unhandledExceptions ->
                    when {
                        // One leftover is recorded as itself. Several are wrapped into a single
                        // report. An empty list records nothing.
                        unhandledExceptions.size == 1 -> {
                            FirebaseCrashlytics.getInstance().recordException(unhandledExceptions.first())
                        }
                        unhandledExceptions.isNotEmpty() -> {
                            FirebaseCrashlytics.getInstance().recordException(CompositeException(unhandledExceptions))
                        }
                    }
                }

    }

    /**
     * Forward the HTTP exception to a concrete handler.
     *
     * @return "true" if an exception is handled, otherwise "false".
     */
    private fun handleError(throwable: Throwable): Boolean {
        when (throwable) {
            is HttpException -> {
                val rawResponse = throwable.response()?.raw()
                // Falls back to an empty URL when the raw response or its request is absent.
                val url = rawResponse?.request()
                        ?.url()
                        ?.toString()
                        ?: ""

                when {
                    // A 404 always uses defaultErrorMessageId and never reads the error body.
                    throwable.code() == 404 -> {
                        ApiError(context.getString(defaultErrorMessageId)).also { apiError ->
                            apiError.errorCode = 404
                            apiError.httpCode = 404
                        }.also { apiError ->
                            errorMessenger.report(apiError, url)
                        }
                    } else -> {
                        val errorItem: ApiError? = try {
                            // Reading the body consumes it. A parse failure or missing body falls
                            // through to the code map below.
                            gson.fromJson(throwable.response()?.errorBody()?.string(), ApiError::class.java)
                        } catch (e: Throwable) {
                            // Something might fail while parsing.
                            null
                        }

                        if (errorItem != null) {
                                errorMessenger.report(errorItem, url)
                        } else {
                            // Known codes keep their own code and message. For example, a 403 with
                            // an unreadable body reports the 403 text with code 403.
                            if (HTTP_ERROR_MESSAGES.containsKey(throwable.code())) {
                                HTTP_ERROR_MESSAGES[throwable.code()].let { messageId ->
                                    errorMessenger.report(buildApiError(
                                            messageId ?: R.string.something_went_wrong_server_message,
                                            throwable.code()
                                    ), url)
                                }
                            } else {
                                // Unknown codes, such as 502, are reported as the generic server
                                // error with 503.
                                errorMessenger.report(createServerError(), url)
                            }
                        }
                    }
                }

                // Every HTTP error counts as handled, so none reaches Crashlytics.
                return true
            }
            is SocketTimeoutException, is UnknownHostException -> {
                // No request URL is available for timeouts or unresolved hosts.
                errorMessenger.report(createConnectionError(), "")
                return true
            }
        }

        // Anything else is left unhandled and gets recorded by reportError.
        return false
    }

    /**
     * The "accept" function of [io.reactivex.functions.Consumer].
     */
    override fun accept(error: Throwable) {
        reportError(error)
    }

    companion object {
        /**
         * A map with HTTP error codes mapped to their respective "human-readable" string resource.
         */
        private val HTTP_ERROR_MESSAGES = mapOf(
                400 to R.string.error_http_400,
                403 to R.string.error_http_403,
                404 to R.string.error_http_404,
                405 to R.string.error_http_405,
                500 to R.string.error_http_500,
                503 to R.string.error_http_503
        )
    }
}
