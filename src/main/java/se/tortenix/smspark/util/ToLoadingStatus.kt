/*
 * RxJava mapper that ignores each Long tick and emits LOADING.
 */
package se.tortenix.smspark.util

import io.reactivex.functions.Function

internal class ToLoadingStatus : Function<Long, LoadingStatus> {
    override fun apply(it: Long): LoadingStatus = LoadingStatus.LOADING
}
