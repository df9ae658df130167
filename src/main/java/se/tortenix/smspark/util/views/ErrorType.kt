/*
 * Severity levels that showError maps to the three info text styles.
 */
package se.tortenix.smspark.util.views

enum class ErrorType {
    OK, WARNING, ERROR
}
