/*
 * Labels for registration failures: fixed objects for known cases, plus ServerError, whose label
 * is whatever text the server returned.
 */
package se.tortenix.smspark.analytics

sealed class RegistrationError(value: String) : LabeledValue(value) {
    object NoSsnEntered : RegistrationError("No SSN Entered")
    object NoEmailEntered : RegistrationError("No E-Mail Entered")
    object InvalidEmail : RegistrationError("Invalid E-Mail")
    object NoPhoneNumberEntered : RegistrationError("No Phone Number Entered")
    object InvalidPhoneNumber : RegistrationError("Invalid Phone Number Entered")
    object TermsNotAccepted : RegistrationError("Terms Not Accepted")
    object WrongPinEntered : RegistrationError("Wrong PIN Entered")
    object NewPasswordsMismatch : RegistrationError("New Passwords Dont Match")
    object NoPasswordEntered : RegistrationError("No Password Entered")
    object UnknownError : RegistrationError("Unknown")

    /**
     * A class rather than an object, so each server message makes a new instance whose label
     * changes with the response instead of being fixed.
     */
    class ServerError(serverMessage: String) : RegistrationError(serverMessage)
}
