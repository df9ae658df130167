// Stand-in for Google Play services' task: the outcome of a call that Play services would answer later; the
// stand-ins answer at once, so a task is complete when it is made (a result or an exception), and success listeners
// get the result on the main looper, as they do from the real one.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Only success listeners here; Play services also offers failure and completion listeners and
     * getResult.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
