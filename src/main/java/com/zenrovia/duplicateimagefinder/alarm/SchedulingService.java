/*
 * Scans external storage for duplicate files in the background and then posts a notification with
 * the number of duplicate groups found. Each intent runs on the IntentService worker thread. It
 * posts RUNNING on the shared event bus, walks storage with a fresh MD5Checksum, and reads the
 * grouped rows back from DbHelper. It then compares that count with the one saved in shared
 * preferences. Bus registration lasts from onCreate to onDestroy, so a STOP_IT event posted during
 * a scan reaches this service. The service raises the checksum object's force-stop flag and
 * answers with INTERRUPTED.
 */
package com.zenrovia.duplicateimagefinder.alarm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;
import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.DFFApplication;
import com.zenrovia.duplicateimagefinder.DbHelper;
import com.zenrovia.duplicateimagefinder.HomeActivity;
import com.zenrovia.duplicateimagefinder.MD5Checksum;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.events.ServiceStatusEvent;
import com.zenrovia.duplicateimagefinder.tabs.MainActivity;

public class SchedulingService extends IntentService {

    // An ID used to post the notification.
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = SchedulingService.class.getSimpleName();
    public static final String CATEGORY=SchedulingService.class.getSimpleName();
    private NotificationManager mNotificationManager;
    /**
     * Replaced at the start of every handled intent, so a stop request only affects the scan that
     * is currently running.
     */
    private MD5Checksum md5Obj;

    public SchedulingService() {
        super("SchedulingService");
    }

    /**
     * Every call posts under the same NOTIFICATION_ID, so the "Scanning" message is replaced by
     * the result. A null text selects the result form: it opens MainActivity and substitutes
     * rowCount for X1. Non-null text is shown as-is, opens HomeActivity and ignores rowCount.
     */
    private void sendNotification(int rowCount, String text) {
        String title;
        String content;
        PendingIntent contentIntent;
        if(text == null) {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            // The count shown is the number of duplicate groups.
            content = getString(R.string.noti_message).replace("X1", rowCount + "");
            title = getString(R.string.noti_title);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, HomeActivity.class), 0);
            content = text;
            title = getString(R.string.app_name);
        }
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setContentText(content);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any intent is handled, lets a STOP_IT posted mid-scan reach
        // onServiceStatusChange.
        DFFApplication.getEventBus().register(this);
        Bundle bundle =new Bundle();
        bundle.putString("service","SchedulingService");
        FirebaseAnalytics.getInstance(this).logEvent("open",bundle);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DFFApplication.getEventBus().unregister(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A scan started from home shows a progress notification first and always shows the
        // result, even when the count is unchanged.
        boolean fromHome = intent.getBooleanExtra("fromHome", false);
        if(fromHome) {
            sendNotification(-1, "Scanning for duplicate...");
        }
        DFFApplication.getEventBus().post(new ServiceStatusEvent(ServiceStatusEvent.STATUS.RUNNING));
        md5Obj = new MD5Checksum(getBaseContext());
        try {
            // Traversal failures are only logged, so counting and notifying still run on whatever
            // the database already holds.
            md5Obj.traverseFiles(Environment.getExternalStorageDirectory(), null);
        } catch (Exception e) {
            Log.e(TAG, "ERROR-->" + e.getMessage());
        }
        DbHelper db = new DbHelper(this);
        int rowCount = db.getRowsByGroup(null).size();
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int rowsCountSaved = prefs.getInt(Constants.LAST_SCAN_DUP_COUNTS,0);
        // Example: saved 3, new count 5, so it notifies and saves 5. A later scheduled run that
        // finds 5 stays silent. A count of 0 notifies only from home. The saved value changes only
        // when a notification is shown.
        if(fromHome || (rowCount>0 && rowsCountSaved != rowCount)) {
            Bundle bundle =new Bundle();
            bundle.putString("with_total_dupes",rowCount + "");
            FirebaseAnalytics.getInstance(this).logEvent("show_notification", bundle);
            sendNotification(rowCount, null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(Constants.LAST_SCAN_DUP_COUNTS, rowCount);
            editor.apply();
        }
        // Called after scanning and notifying, so the wakeful hand-off from AlarmReceiver covers
        // the whole run.
        AlarmReceiver.completeWakefulIntent(intent);
        this.stopSelf();
        try {
            // FINISHED is posted last; any exception raised by the post is logged instead of
            // ending the worker thread.
            DFFApplication.getEventBus().post(new ServiceStatusEvent(ServiceStatusEvent.STATUS.FINISHED));
        } catch(Exception e) {Log.e(TAG, e.getMessage(),e); }
    }
    @Subscribe
    public void onServiceStatusChange(ServiceStatusEvent status) {
        Log.i(TAG, "event.status :: ==>"+status.status.toString());
        if(status.status == ServiceStatusEvent.STATUS.STOP_IT) {
            md5Obj.setForceStop(true);
            stopSelf();
            Log.i(TAG , " SERVICE STOPPED ");
            DFFApplication.getEventBus().post(new ServiceStatusEvent(ServiceStatusEvent.STATUS.INTERRUPTED));
        }

    }

}
