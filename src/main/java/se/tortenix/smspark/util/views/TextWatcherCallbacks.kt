/*
 * A TextWatcher with empty default bodies for the before and on change hooks, so implementers only
 * write afterTextChanged.
 */
package se.tortenix.smspark.util.views

import android.text.TextWatcher

interface TextWatcherCallbacks : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
