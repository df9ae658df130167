/*
 * Logs an app-opened event when the first activity starts and an app-closed event when the last
 * one stops. It keeps a count of started activities across the lifecycle callbacks. When
 * MainActivity is created, its intent is read for a notification extra and an origin query
 * parameter. The next foreground start turns those flags into a LaunchSource and then clears them.
 * The tracker has to be registered before MainActivity is created, or the flags stay unset and the
 * launch reports Direct.
 */
package se.tortenix.smspark.analytics

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.MainActivity

class ActivityLifecycleTracker(
    private val analyticsManager: AnalyticsManager,
    private val factory: AnalyticsEvents
) : Application.ActivityLifecycleCallbacks {

    /**
     * Activities started but not yet stopped; 0 means no activity is visible.
     */
    private var startedCount: Int = 0
    private var mainActivityLaunched = false
    private var launchedFromNotification = false
    private var origin: String? = null

    /**
     * Notification is checked first, so a notification launch whose intent also carries a link
     * still reports Notification.
     */
    private fun resolveLaunchSource(activity: Activity, mainActivityLaunched: Boolean): LaunchSource = when {
        isNotification(activity, mainActivityLaunched) -> LaunchSource.Notification
        isDeepLink(activity, mainActivityLaunched) -> LaunchSource.DeepLink
        else -> LaunchSource.Direct
    }

    private fun resetFlags() {
        mainActivityLaunched = false
        launchedFromNotification = false
        origin = null
    }

    private fun isMainActivity(activity: Activity): Boolean =
        activity is MainActivity

    private fun isDeepLink(activity: Activity, mainActivityLaunched: Boolean): Boolean {
        val intent = activity.intent
        return mainActivityLaunched && intent != null && !launchedFromNotification &&
                when {
                    // Uses the link in the intent on API 22 and up (a launcher start has a
                    // referrer but no link), the referrer extra on 17 to 21, and never counts a
                    // deep link below 17.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 -> intent.data != null
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> intent.hasExtra(Intent.EXTRA_REFERRER)
                    else -> false
                }
    }

    private fun isNotification(activity: Activity, mainActivityLaunched: Boolean): Boolean =
        mainActivityLaunched && launchedFromNotification

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (isMainActivity(activity)) {
            mainActivityLaunched = true
            // A missing intent or a missing extra both read as false.
            launchedFromNotification = activity.intent?.getBooleanExtra("launched_from_notification", false) ?: false
            // Null when the intent has no data or the link has no origin parameter. It is kept and
            // sent even when the launch resolves to Notification or Direct.
            origin = activity.intent.data?.getQueryParameter("origin")
        }
    }

    /**
     * The post-increment compares the old value: a count going from 0 to 1 logs the open, while 1
     * to 2 logs nothing.
     */
    override fun onActivityStarted(activity: Activity) {
        // The first started activity means the app came to the foreground
        if (startedCount++ == 0) {
            val launchSource = resolveLaunchSource(activity, mainActivityLaunched)
            analyticsManager.logEvent(factory.commonOpenedApp(launchSource, origin))
            // Cleared after logging, so a later return from background reports Direct, with no
            // origin, unless MainActivity is created again.
            resetFlags()
        }
    }

    /**
     * The pre-decrement means 2 to 1 logs nothing and 1 to 0 logs the close. A recreation that
     * stops the old instance before starting the new one drives the count to 0, so it logs a close
     * followed by an open.
     */
    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            analyticsManager.logEvent(factory.commonClosedApp())
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
