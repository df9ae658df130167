/*
 * Lists the states a charging option can be in, including UNKNOWN.
 */
package se.tortenix.smspark.api.model

enum class EVCOptionStatus {
    AVAILABLE,

    UNAVAILABLE,

    INACTIVE,

    UNKNOWN
}
