/*
 * Tags a SourceResponse as coming from the local cache or the network.
 */
package se.tortenix.smspark.manager

enum class SourceResponseType {
    CACHE,
    NETWORK
}
