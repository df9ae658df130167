/*
 * Fixed labels for the kind of contact detail given, SSN or e-mail.
 */
package se.tortenix.smspark.analytics

sealed class ContactType(value: String) : LabeledValue(value) {
    object SocialSecurityNumber : ContactType("Social Security number")
    object Email : ContactType("E-Mail")
}
