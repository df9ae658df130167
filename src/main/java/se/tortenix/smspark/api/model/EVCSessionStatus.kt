/*
 * Lists the stages of a charging session, plus FAILED and UNKNOWN.
 */
package se.tortenix.smspark.api.model

enum class EVCSessionStatus {
    INITIALIZING,

    INITIALIZED,

    CHARGING,

    FINALIZING,

    FINALIZED,

    FAILED,
    UNKNOWN
}
