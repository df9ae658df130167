/*
 * Schedules and cancels the two alarms that go with a timed parking, a reminder before it ends and
 * a notice just after. It keeps a list of AlarmRecords as a JSON string in shared app preferences
 * so the alarms can be found again later. Scheduling appends a record with fresh request codes;
 * the cancel methods load that list, cancel the broadcast PendingIntents for AlarmReceiver under
 * each record's codes, and write the shortened list back. hasScheduledAlarms reads the same list
 * to see whether a stoppable parking still has a live alarm.
 */
package se.tortenix.smspark.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.AlarmManagerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

/**
 * Sets and cancels alarms.
 */
public class AlarmSender {

    private static final String logTag = AlarmSender.class.getSimpleName();
    private static final Gson gson = new Gson();

    /**
     * Repeating parkings, and parkings with neither an end time nor a stop time, get no alarms and
     * no stored record.
     */
    public static void scheduleParkingAlarms(Context context, Parking parking ) {
        DateTime startAlarmTime = null;
        DateTime stopAlarmTime = null;

        boolean hasRecurringTime = parking.isRepeating();
        if (hasRecurringTime) {
            return;
        }
        // getEndtime and getStopTime are both seconds since the epoch; getEndtime wins when both
        // are set. Example: endtime T puts the reminder at T - 1200 s and the expiry at T + 60 s.
        if (parking.getEndtime()>0) {
            startAlarmTime = new DateTime((parking.getEndtime() - 20 * 60) * 1000l);
            stopAlarmTime = new DateTime((parking.getEndtime() + 60) * 1000l);
        } else if (parking.getStopTime()>0) {
            startAlarmTime = new DateTime((parking.getStopTime() - 20 * 60) * 1000l);
            stopAlarmTime = new DateTime((parking.getStopTime() + 60) * 1000l);
        } else {
            return;
        }

        AlarmIntentFactory alarmIntentFactory = new AlarmIntentFactory();

        AlarmRecord alarmRecord = createAlarmRecord(parking);

        PendingIntent startAlarmIntent = alarmIntentFactory.createReminderPendingIntent(context, parking, alarmRecord);
        PendingIntent stopAlarmIntent = alarmIntentFactory.createCancelPendingIntent(context, parking, alarmRecord);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A time already in the past is skipped, so a parking with less than 20 minutes left gets
        // only the expiry alarm; the record was saved above whichever alarms end up set.
        if (startAlarmTime.isAfterNow()) {
            setExactAlarm(alarmManager, startAlarmTime, startAlarmIntent);
        }
        if (stopAlarmTime.isAfterNow()) {
            setExactAlarm(alarmManager, stopAlarmTime, stopAlarmIntent);
        }

        AppUtils.logDebug(logTag, "AlarmSender: New alarms set with identity for parking number: " + alarmRecord.getParkingNumber());
    }

    private static AlarmRecord createAlarmRecord(Parking parking) {
        // Math.random() is below 1, so the cast yields 0 to Integer.MAX_VALUE - 1, and the second
        // code, one higher, cannot overflow.
        final int startAlarmcode = (int) (Math.random() * Integer.MAX_VALUE);
        final int endAlarmcode = startAlarmcode + 1;

        AlarmRecord alarmRecord = new AlarmRecord(startAlarmcode, endAlarmcode, parking.getNumber(), parking.isStoppable());

        // Rewrites the whole stored list, so the new record is persisted before any alarm is set.
        ArrayList<AlarmRecord> alarmRecords = loadAlarmRecords();
        alarmRecords.add(alarmRecord);
        saveAlarmRecords(alarmRecords);

        return alarmRecord;
    }

    public static void cancelParkingAlarms(Context context, Parking parking) {
        ArrayList<AlarmRecord> storedAlarmRecords = loadAlarmRecords();
        List<AlarmRecord> cancelledAlarmRecords = new ArrayList<>();

        if (storedAlarmRecords == null) {
            saveAlarmRecords(cancelledAlarmRecords);
            return;
        }

        // Compares parking numbers ignoring case. Matches are collected first, because removing
        // from storedAlarmRecords while iterating it would throw ConcurrentModificationException.
        for (AlarmRecord alarmRecord : storedAlarmRecords) {
            if (alarmRecord.getParkingNumber().equalsIgnoreCase(parking.getNumber())) {
                cancelledAlarmRecords.add(alarmRecord);
            }
        }

        for (AlarmRecord cancelled : cancelledAlarmRecords) {
            cancelAlarm(context, cancelled.getRequestCode());
            cancelAlarm(context, cancelled.getSecondRequestCode());
            // remove relies on AlarmRecord.equals, so it drops the first stored record with the
            // same four field values.
            storedAlarmRecords.remove(cancelled);
        }

        saveAlarmRecords(storedAlarmRecords);
    }

    public static void cancelAllAlarms(Context context) {
        ArrayList<AlarmRecord> alarmRecords = loadAlarmRecords();

        for (int i = 0; i < alarmRecords.size(); i++) {
            cancelAlarm(context, alarmRecords.get(i).getRequestCode());
            cancelAlarm(context, alarmRecords.get(i).getSecondRequestCode());
        }

        List<AlarmRecord> emptyList = new ArrayList<>();
        saveAlarmRecords(emptyList);
    }

    /**
     * Never returns null: Gson gives null for a null string, and that result, like any caught
     * parse error or other Throwable, becomes an empty list.
     */
    private static ArrayList<AlarmRecord> loadAlarmRecords() {
        String jsonString = SharedAppPreferences.Companion.requireInstance().getAlarmArray();
        ArrayList<AlarmRecord> listAlarmRecord = null;
        try {
            listAlarmRecord = gson.fromJson(jsonString, new com.google.gson.reflect.TypeToken<List<AlarmRecord>>(){}.getType());
        }
        catch (JsonParseException e) {
            return new ArrayList<AlarmRecord>();
        }
        catch (Throwable t) {
            return new ArrayList<AlarmRecord>();
        }
        if (listAlarmRecord==null)
            listAlarmRecord = new ArrayList<>();
        return listAlarmRecord;
    }

    public static boolean hasScheduledAlarms(Context context) {
        for (AlarmRecord alarmRecord : loadAlarmRecords()) {
            // Only stoppable records count, and only their first request code is probed; a
            // non-null result means a PendingIntent with that code still exists.
            if (alarmRecord.isStoppable()) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                int alarmRequestCode = alarmRecord.getRequestCode();
                PendingIntent scheduledPendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
                if (scheduledPendingIntent != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void saveAlarmRecords(List<AlarmRecord> newAlarmRecords) {
        String json = gson.toJson(newAlarmRecords);
        SharedAppPreferences.Companion.requireInstance().setAlarmArray(json);
    }

    private static void setExactAlarm(AlarmManager alarmManager, DateTime alarmTime, PendingIntent intent) {
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device;
        // setAndAllowWhileIdle lets the alarm fire in Doze, where the platform may defer it
        // somewhat.
        int type = AlarmManager.RTC_WAKEUP;
        long millis = alarmTime.getMillis();
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, type, millis, intent);
    }

    private static void cancelAlarm(Context context, int requestCode) {
        // The lookup below only finds an existing PendingIntent if this Intent matches the
        // scheduled one under Intent.filterEquals and the request code is the same.
        Intent intent = new Intent(context, AlarmReceiver.class);

        //FLAG_NO_CREATE: we only want to cancel it if it was already scheduled
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);

        if (cancelPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(cancelPendingIntent);
            AppUtils.logDebug(logTag, "AlarmSender: Alarm cancelled with identity: " + requestCode);
        }
    }
}
