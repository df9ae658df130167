/*
 * RxJava 2 helpers that count requests in flight, move work to the io scheduler and results to the
 * main thread, throttle taps and turn a stream into loading statuses. countActiveRequests lowers
 * the counter in doFinally, so completion, error and dispose all undo the raise, and a subject
 * with no value counts from 0. In the loading helpers, switchMap disposes the pending timer when
 * FINISHED arrives. A result within 300 ms therefore gives STARTED then FINISHED with no LOADING,
 * so a quick answer never shows a spinner.
 */
package se.tortenix.smspark.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.Pair

// Raises the counter on subscribe and lowers it again afterwards
fun <T : Any> Observable<T>.countActiveRequests(counter: BehaviorSubject<Int>): Observable<T>
        = this.doOnSubscribe { counter.onNext((counter.value ?: 0) + 1) }.doFinally { counter.onNext(counter.value?.dec() ?: 0) }

/**
 * Downstream operators and the subscriber run on the Android main thread.
 */
fun <T : Any> Flowable<T>.observeMainThread(): Flowable<T>
        = this.observeOn(AndroidSchedulers.mainThread())

/**
 * observeOn only moves the operators after it. Upstream work stays on whatever scheduler
 * subscribeOn chose.
 */
fun <T : Any> Observable<T>.observeMainThread(): Observable<T>
        = this.observeOn(AndroidSchedulers.mainThread())

/**
 * Subscription work runs on the io scheduler.
 */
fun Completable.subscribeOnNetworkThread(): Completable
        = this.subscribeOn(Schedulers.io())

/**
 * subscribeOn sets where subscription and upstream work start, wherever it sits in the chain.
 * Pairing it with observeMainThread brings the results back to the UI thread.
 */
fun <T : Any> Observable<T>.subscribeOnNetworkThread(): Observable<T>
        = this.subscribeOn(Schedulers.io())

/**
 * Lets the first item through and drops the rest within 300 ms. Example: taps at 0, 100 and 350 ms
 * pass only 0 and 350.
 */
fun <T : Any> Observable<T>.preventDoubleClick(): Observable<T>
        = this.throttleFirst(300, TimeUnit.MILLISECONDS)

// Emits STARTED first, LOADING once the delay has passed and FINISHED paired with each value
fun <T : Any> Observable<T>.toLoadingObservable(timeoutBetweenValues: Long = 300, unit: TimeUnit = TimeUnit.MILLISECONDS): Observable<Pair<LoadingStatus, T?>>
        = this
        .map(ToFinishedPair<T>())
        .startWith(Pair(LoadingStatus.STARTED, null))
        .switchMap { item ->
            when (item.first) {
                // STARTED is emitted again, followed by LOADING after the delay. Both pairs carry
                // a null value. FINISHED pairs pass through unchanged.
                LoadingStatus.STARTED ->
                    Observable.concat(
                            Observable.just(Pair(LoadingStatus.STARTED, null)),
                            Observable.timer(timeoutBetweenValues, unit).map(ToLoadingPair())
                    )
                else -> Observable.just(item)
            }
        }

// Emits STARTED first, LOADING once the delay has passed and FINISHED on completion
fun Completable.toLoadingObservable(timeoutBetweenValues: Long = 300, unit: TimeUnit = TimeUnit.MILLISECONDS): Observable<LoadingStatus>
        = this
        .andThen(Observable.just(LoadingStatus.FINISHED))
        .startWith(LoadingStatus.STARTED)
        .switchMap { loadingStatus ->
            when (loadingStatus) {
                // FINISHED passes as is. Every other status expands to STARTED, followed by
                // LOADING after the delay.
                LoadingStatus.FINISHED ->
                    Observable.just(LoadingStatus.FINISHED)
                else ->
                    Observable.concat(
                            Observable.just(LoadingStatus.STARTED),
                            Observable.timer(timeoutBetweenValues, unit).map(ToLoadingStatus())
                    )
            }
        }
