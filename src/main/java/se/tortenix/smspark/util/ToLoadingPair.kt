/*
 * RxJava mapper turning any Long tick into a LOADING status with a null value.
 */
package se.tortenix.smspark.util

import io.reactivex.functions.Function
import kotlin.Pair

internal class ToLoadingPair : Function<Long, Pair<LoadingStatus, Nothing?>> {
    override fun apply(it: Long): Pair<LoadingStatus, Nothing?> = Pair(LoadingStatus.LOADING, null)
}
