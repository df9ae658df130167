// Stand-in for Google Play services' task success listener: gets a successful Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
