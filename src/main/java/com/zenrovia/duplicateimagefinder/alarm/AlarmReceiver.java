/*
 * Schedules an inexact daily broadcast to this receiver, and on each broadcast starts
 * SchedulingService under a wake lock. WakefulBroadcastReceiver holds that lock until the service
 * completes the wakeful intent.
 */
package com.zenrovia.duplicateimagefinder.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Wakes once a day and starts SchedulingService without fromHome: the scheduled scan, which
 * notifies only when the duplicate count changed.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, SchedulingService.class));
    }

    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code and intent are the same on every call, so AlarmManager replaces the
        // earlier alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
