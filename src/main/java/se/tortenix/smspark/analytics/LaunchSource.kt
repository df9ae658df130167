/*
 * The three labels ActivityLifecycleTracker chooses between when the app comes to the foreground.
 */
package se.tortenix.smspark.analytics

sealed class LaunchSource(value: String) : LabeledValue(value) {
    object Direct : LaunchSource("Direct")
    object DeepLink : LaunchSource("Deep Link")
    object Notification : LaunchSource("Notification")
}
