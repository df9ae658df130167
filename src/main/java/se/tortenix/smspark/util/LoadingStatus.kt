/*
 * Three progress stages of a load, from started through loading to finished.
 */
package se.tortenix.smspark.util

enum class LoadingStatus {
    STARTED,
    LOADING,
    FINISHED
}
