/*
 * Fixed labels for registration flow screens. The last three carry the same texts as their
 * PasswordFlowScreen namesakes.
 */
package se.tortenix.smspark.analytics

sealed class RegistrationScreenName(value: String) : LabeledValue(value) {
    object RegistrationScreen : RegistrationScreenName("Registration Screen")
    object PinScreen : RegistrationScreenName("Pin Screen")
    object PasswordScreen : RegistrationScreenName("Password Screen")
    object NewPasswordScreen : RegistrationScreenName("New Password Screen")
}
