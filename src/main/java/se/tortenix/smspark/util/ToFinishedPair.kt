/*
 * RxJava mapper that pairs each emitted value with the FINISHED status.
 */
package se.tortenix.smspark.util

import io.reactivex.functions.Function
import kotlin.Pair

internal class ToFinishedPair<T : Any> : Function<T, Pair<LoadingStatus, T?>> {
    override fun apply(t: T): Pair<LoadingStatus, T?> = Pair(LoadingStatus.FINISHED, t)
}
