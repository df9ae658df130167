/*
 * Shows or clears a message under a TextInputLayout. An empty text disables the error area. Any
 * other text is styled by ErrorType, where OK uses the plain info style and the others use the
 * warning or error styles.
 */
package se.tortenix.smspark.util.views

import android.text.TextUtils
import com.google.android.material.textfield.TextInputLayout
import se.tortenix.smspark.R

fun TextInputLayout.showError(errorText: String, errorType: ErrorType) {
    setErrorEnabled(TextUtils.isEmpty(errorText).not())
    setError(errorText)

    if (isErrorEnabled) {
        when (errorType) {
            ErrorType.ERROR -> setErrorTextAppearance(R.style.TextView_Info_Error)
            ErrorType.WARNING -> setErrorTextAppearance(R.style.TextView_Info_Warning)
            ErrorType.OK -> setErrorTextAppearance(R.style.TextView_Info)
        }
    }
}
