/*
 * Schedules and clears local notifications for Unity. ScheduleLocalNotification sets an RTC_WAKEUP
 * alarm whose PendingIntent broadcasts the DISPLAY_NOTIFICATION action with "title" and "text"
 * extras, the keys AlarmReceiver reads. clearAllNotifications cancels every shown notification and
 * the alarms for request codes 0 to 9, rebuilding their PendingIntents without extras. Every
 * method uses UnityPlayer.currentActivity as its context, so it needs a current Unity activity.
 */
package com.brivitor.unity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LemonChiliNotifications {
    private static final String TAG = "LCU:Notifications";

    private static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * secondsFromNow is added to the current wall-clock time, so 3600 requested at 12:00:00 fires
     * at 13:00:00. Scheduling again with the same requestCode replaces the earlier alarm and its
     * extras.
     */
    public void ScheduleLocalNotification(int secondsFromNow, String title, String body, int requestCode) {
        log("scheduling notif in " + secondsFromNow + ", title: " + title );
        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity
                .getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, secondsFromNow);
        // RTC_WAKEUP wakes the device at that time, although set may deliver inexactly on newer
        // Android versions.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                buildBroadcastIntent(makeExtras(title, body), requestCode));
    }

    public void CleanScheduledNotifications() {
        clearAllNotifications();
    }
    public boolean IsNotificationsEnabled() {
        return ( NotificationManagerCompat.from (UnityPlayer.currentActivity).areNotificationsEnabled());
    }

    public static void clearAllNotifications() {
        NotificationManager ntfman = (NotificationManager)UnityPlayer.currentActivity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity
                .getSystemService(Context.ALARM_SERVICE);
        ntfman.cancelAll();
        // Only request codes 0 to 9 are cancelled, so alarms scheduled with any other code stay
        // pending.
        for (int i = 0; i < 10; i++) {
            am.cancel(buildBroadcastIntent(i));
        }
    }

    public static PendingIntent buildBroadcastIntent(int requestCode) {
        return buildBroadcastIntent(null, requestCode);
    }

    /**
     * Alarms are matched by action, category and request code, not by extras, which is why the
     * overload without extras can cancel a scheduled alarm.
     */
    public static PendingIntent buildBroadcastIntent(Bundle extras, int requestCode) {
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        log("Building intent with requestCode = " + requestCode);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new extras.
        return PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Bundle makeExtras(String title, String body) {
        Bundle extras = new Bundle();

        extras.putString("title", title);
        extras.putString("text", body);
        return extras;
    }

    public void OpenApplicationSettings( String title, String description, String goToSettingsDescription, String rejectDescription) {
        // Opens the system details page for this package in a new task, since the context is not
        // required to start it from the current task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
