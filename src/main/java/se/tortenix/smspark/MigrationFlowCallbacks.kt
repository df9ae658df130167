package se.tortenix.smspark

/**
 * Steps of the migration flow, called by its fragments. The phone number passed to
 * onPhoneNumberConfirmed may be null.
 */
interface MigrationFlowCallbacks {

    fun onPinVerified()
    fun onPhoneNumberConfirmed(phoneNumber: String?)
    fun onOnboardingFinished()
}
