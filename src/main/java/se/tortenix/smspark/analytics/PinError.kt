/*
 * Labels for PIN failures: incorrect, expired, too many attempts, or an unknown catch-all.
 */
package se.tortenix.smspark.analytics

sealed class PinError(string: String) : LabeledValue(string) {
    object PinIncorrect : PinError("Incorrect Pin")

    object PinExpired : PinError("Expired Pin")

    object PinTooManyAttempts : PinError("Too Many Pin Attempts")

    object PinUnknown : PinError("Unknown")
}
