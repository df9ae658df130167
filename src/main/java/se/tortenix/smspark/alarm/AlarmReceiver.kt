package se.tortenix.smspark.alarm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import se.tortenix.smspark.MainActivity
import se.tortenix.smspark.ParkingActivityLauncher
import se.tortenix.smspark.R
import se.tortenix.smspark.util.AppUtils

/**
 * Broadcast receiver that receives alarm event messages and forwards as notifications
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppUtils.logDebug(TAG, "AlarmReceiver got the message")
        // Intents without extras produce no notification.
        intent.extras?.let { extras ->

            if (extras.containsKey("delete_parking_notification")) {
                return
            }

            // Runtime failures are recorded to Crashlytics instead of crashing the receiver. For
            // example, a reminder without "parking_number" fails in buildEditTimeIntent.
            try {
                // 1 = reminder, 2 = parking end
                val notificationType = extras.getInt("notification_type", 2)
                showNotification(context, extras, notificationType)
            } catch (e: RuntimeException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

        }
    }

    /**
     * Get the message associated with alarm event and push a notification with it
     */
    private fun showNotification(context: Context, extras: Bundle, notificationType: Int) {

        // If no notification manager is available, no notification is shown.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val builder = buildNotification(context, extras)
        builder.setChannelId("smspark channel id")
        val contentIntent = buildContentIntent(context, extras)
        builder.setContentIntent(contentIntent)


        // reminder
        if (notificationType == 1) {
            val intent = buildEditTimeIntent(context, extras)
            builder.addAction(R.drawable.ic_stat_notification, context.getString(R.string.edit_time), intent)


        }
        // parking end
        if (notificationType == 2) {
            // buildNotification marks every notification ongoing. Only parking-end notifications
            // are made dismissible again, so reminders stay ongoing.
            builder.setOngoing(false)
        }

        // With a fixed id, each alarm replaces the previous notification instead of adding
        // another.
        val id = 1
        notificationManager.notify(id, builder.build())

    }

    /**
     * Build a notification with the app's red color and message as body.
     *
     * @param context the application context.
     * @param extras extra data to be used for notification text.
     *
     * @return a built notification builder object.
     */
    private fun buildNotification(context: Context, extras: Bundle): NotificationCompat.Builder {

        val smallIcon = R.drawable.ic_stat_notification

        val title = extras.getString(AppUtils.alarmTitleKey)
        val message = extras.getString(AppUtils.alarmMessageKey)

        val color = ContextCompat.getColor(context, R.color.sms_park_red)
        val notificationLightColor = ContextCompat.getColor(context, R.color.notification_led_red)
        // Blink durations in milliseconds: 1 s on, 4 s off.
        val blinkOn = 1000
        val blinkOff = 4000

        val builder = NotificationCompat.Builder(context, "smspark channel id")

        builder.setSmallIcon(smallIcon)

        // Tells the system to use the default sound and vibration
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        builder.setAutoCancel(true)
        builder.color = color
        builder.setLights(notificationLightColor, blinkOn, blinkOff)
        builder.setOngoing(true)

        // The large icon is set only on API 23 and later.
        if(Build.VERSION.SDK_INT >= 23) {
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_stat_notification)
            builder.setLargeIcon(bitmap)
        }

        // Without a title, the message becomes the title. AlarmIntentFactory drops the title from
        // parking-end alarms on Android 7.x.
        if (title == null) {
            builder.setContentTitle(message)
        } else {

            builder.setContentTitle(title)
            builder.setContentText(message)
            val bigText = NotificationCompat.BigTextStyle()
            bigText.bigText(message)
            builder.setStyle(bigText)
        }

        return builder
    }

    /**
     * Create an intent that opens the Main activity.
     *
     * @param context the application context.
     * @param extras the bundle containing the parking number.
     *
     * @return a pending intent with the activity as target.
     */
    private fun buildContentIntent(context: Context, extras: Bundle): PendingIntent {

        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("notification", true)
        intent.putExtra("launched_from_notification", true)
        intent.putExtra("parking_number", extras.getString("parking_number"))
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent. Its parking number is
        // replaced by the latest alarm's.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildEditTimeIntent(context: Context, extras: Bundle): PendingIntent {

        // A reminder must carry "parking_number". Without it this throws, and onReceive records
        // the failure.
        val parkingNumber = extras.getString("parking_number")!!

        val intent = ParkingActivityLauncher.createParkingDetailsIntent(context, parkingNumber)

        intent.putExtra("launched_from_notification", true)

        // FLAG_CANCEL_CURRENT cancels an earlier edit-time intent with request code 0, so an older
        // notification's action stops working.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    companion object {
        private val TAG = AlarmReceiver::class.java.simpleName
    }
}
