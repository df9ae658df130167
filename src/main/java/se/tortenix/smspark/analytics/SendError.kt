/*
 * Labels for SMS send failures: invalid phone number, send failure, or an unknown catch-all.
 */
package se.tortenix.smspark.analytics

sealed class SendError(string: String) : LabeledValue(string) {
    object SendInvalidPhoneNumber : SendError("Invalid Phone Number")

    object SendFailure : SendError("Could Not Send SMS")

    object SendUnknown : SendError("Unknown")
}
