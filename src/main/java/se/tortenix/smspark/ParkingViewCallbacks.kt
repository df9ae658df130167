package se.tortenix.smspark

/**
 * Hooks from a parking view. The error status passed to onError may be null.
 */
interface ParkingViewCallbacks {

    fun onRetry()
    fun onError(status: String?)
    fun onDismiss()
}
