/*
 * Registers the app's single notification channel on Android 8.0 and later, with lights,
 * vibration, a red LED colour, public lock-screen visibility and badges.
 */
package se.tortenix.smspark.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import se.tortenix.smspark.R

class NotificationHelper
{
	@RequiresApi(Build.VERSION_CODES.O)
	private fun createChannel(context: Context, manager: NotificationManager)
	{
		val notificationChannelId = "smspark channel id"
		val notificationChannelName = "Parking notifications"
		val ledColor = ContextCompat.getColor(context, R.color.notification_led_red)
		val importance = NotificationManager.IMPORTANCE_DEFAULT

		// Create a notification channel
		val channel = NotificationChannel(notificationChannelId, notificationChannelName, importance).apply {
			enableLights(true)
			enableVibration(true) // Enable vibration
			lightColor = ledColor
			lockscreenVisibility = Notification.VISIBILITY_PUBLIC
			setShowBadge(true)

		}

		manager.createNotificationChannel(channel)
	}

	fun setupNotificationChannel(context: Context)
	{
		// Channels exist only from API 26, so older versions do nothing; this check is what
		// satisfies createChannel's RequiresApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

			// The as? cast yields null if the service is missing or of another type, and then no
			// channel is created.
			if(null != manager)
			{
				createChannel(context, manager)
			}
		}
	}
}
