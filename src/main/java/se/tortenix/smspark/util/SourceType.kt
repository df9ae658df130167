/*
 * Three choices of where data may come from: default, network only, or local only.
 */
package se.tortenix.smspark.util

enum class SourceType {
    DEFAULT, NETWORK_ONLY, LOCAL_ONLY
}
