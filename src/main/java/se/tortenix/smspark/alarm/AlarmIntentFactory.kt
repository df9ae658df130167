package se.tortenix.smspark.alarm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.util.AppUtils

/**
 * Helper class to create the pending alarm intents of a parking
 */
class AlarmIntentFactory {

    /**
     * Create a pending reminder intent with request code from the specified [AlarmRecord]
     *
     * @return a pending intent with second request code to identify it
     */
    fun createReminderPendingIntent(context: Context, parking: Parking, identity: AlarmRecord): PendingIntent {
        // Reminder and end alarms use different request codes, so both can exist for one parking.
        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same code.
        return PendingIntent.getBroadcast(context, identity.secondRequestCode, buildReminderIntent(context, parking),
                PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Create a pending cancel intent with request code from the specified [AlarmRecord]
     *
     * @return a pending intent with first request code to identify it
     */
    fun createCancelPendingIntent(context: Context, parking: Parking, identity: AlarmRecord): PendingIntent {
        return PendingIntent.getBroadcast(context, identity.requestCode, buildCancelIntent(context, parking),
                PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun buildCancelIntent(context: Context, parking: Parking): Intent {
        val title = context.getString(R.string.notification_title)
        val message = context.getString(R.string.notification_end_message, parking.regnum)

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(AppUtils.alarmTitleKey, title)
        intent.putExtra(AppUtils.alarmMessageKey, message)
        intent.putExtra("parking_number", parking.number)
        // AlarmReceiver reads type 1 as a reminder and 2 as a parking end.
        intent.putExtra("notification_type", 2)
        // On Android 7.x the title is removed, so AlarmReceiver shows the message as the title.
        if (AppUtils.isNougatOrLater() && !AppUtils.isOreoOrLater()) {
            intent.removeExtra(AppUtils.alarmTitleKey)
        }

        return intent
    }

    private fun buildReminderIntent(context: Context, parking: Parking): Intent {
        val title = context.getString(R.string.notification_title)
        val message = context.getString(R.string.notification_reminder_message, parking.regnum)

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(AppUtils.alarmTitleKey, title)
        intent.putExtra(AppUtils.alarmMessageKey, message)
        intent.putExtra("parking_number", parking.number)
        intent.putExtra("notification_type", 1)
        // On Android 7.x the reminder uses a dedicated title instead of the shared one.
        if (AppUtils.isNougatOrLater() && !AppUtils.isOreoOrLater()) {
            val reminderTitle = context.getString(R.string.notification_title_reminder_nougat)
            intent.putExtra(AppUtils.alarmTitleKey, reminderTitle)
        }

        return intent
    }
}
