/*
 * Fixed labels for the screens of the password flow, each passing its display text to
 * LabeledValue.
 */
package se.tortenix.smspark.analytics

sealed class PasswordFlowScreen(value: String) : LabeledValue(value) {
    object NewPasswordScreen : PasswordFlowScreen("New Password Screen")
    object PasswordScreen : PasswordFlowScreen("Password Screen")
    object PinScreen : PasswordFlowScreen("Pin Screen")
}
