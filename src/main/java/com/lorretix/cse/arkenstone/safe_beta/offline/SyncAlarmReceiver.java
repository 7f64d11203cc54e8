/*
 * Schedules a repeating wake-up alarm that starts a background quiz sync each time it fires.
 * scheduleAlarm and cancelAlarm build the same broadcast PendingIntent for this receiver with
 * request code 0, so a cancel matches the alarm a schedule set. The static flag keeps repeated
 * schedule calls in one process from setting the alarm again.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class SyncAlarmReceiver extends BroadcastReceiver {
    /**
     * Tracks only calls made in this process; it starts as false whenever the class loads.
     */
    public static boolean alarmScheduled = false;

    public static void cancelAlarm(Context context) {
        alarmScheduled = false;
        Intent intent = new Intent(SafeApplication.getAppContext(), SyncAlarmReceiver.class);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set there;
        // older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * cancelAlarm clears the flag first, so the schedule that follows always sets a new alarm.
     */
    public static void resetAlarm(Context context) {
        cancelAlarm(context);
        scheduleAlarm(context);
    }

    public static void scheduleAlarm(Context context) {
        if (alarmScheduled)
            return;

        Intent intent = new Intent(context, SyncAlarmReceiver.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        // The period resource is in seconds and becomes milliseconds below, so 900 gives 900000.
        // The first alarm is due now, and the inexact repeat lets the system shift later ones.
        long durationSec = context.getResources()
                .getInteger(R.integer.syncAlarmPeriodSec);
        long startTime = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.d("SyncAlarmReceiver", "Setting alarm, durationSec=" + durationSec);
        alarmScheduled = true;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime,
                1000l * durationSec, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        QuizZipSyncIntentService.startBackgroundSync(context);
        Log.d("SyncAlarmReceiver", " alarm received");
    }
}
