/*
 * Fixed labels for the identifier type used, social security or e-mail.
 */
package se.tortenix.smspark.analytics

sealed class IdentifierType(value: String) : LabeledValue(value) {
    object SocialSecurity : IdentifierType("Social Security")
    object Email : IdentifierType("E-Mail")
}
