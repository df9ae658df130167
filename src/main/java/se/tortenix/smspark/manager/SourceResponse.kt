/*
 * Wraps an Observable's items, or its error, in a SourceResponse tagged as cache or network. The
 * wrapped stream therefore never ends in an error: after a failure it emits one error response and
 * completes. Because T is non-null, hasValue() is false only for error responses.
 */
package se.tortenix.smspark.manager

import io.reactivex.Observable

data class SourceResponse<T>(
    val value: T? = null,
    val error: Throwable? = null,
    val sourceType: SourceResponseType = SourceResponseType.NETWORK
) {

    fun hasValue() = value != null

    fun getData() = value

}

fun <T : Any> Observable<T>.toLocalResponse(): Observable<SourceResponse<T>> {
    return map {
        return@map SourceResponse(it, sourceType = SourceResponseType.CACHE)
    }.onErrorReturn {
        return@onErrorReturn SourceResponse(error = it, sourceType = SourceResponseType.CACHE)
    }
}

fun <T : Any> Observable<T>.toRemoteResponse(): Observable<SourceResponse<T>> {
    return map {
        return@map SourceResponse(it, sourceType = SourceResponseType.NETWORK)
    }.onErrorReturn {
        return@onErrorReturn SourceResponse(error = it, sourceType = SourceResponseType.NETWORK)
    }
}
