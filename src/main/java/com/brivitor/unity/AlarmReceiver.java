/*
 * Turns an incoming broadcast into a posted notification. onReceive reads the "title" and "text"
 * extras, the keys LemonChiliNotifications.makeExtras writes, and builds a notification whose tap
 * brings LemonChiliActivity forward. It posts that notification under one fixed id. On Android O
 * and later it first registers the "notifications" channel with the bundled sound, because there
 * the sound comes from the channel. Every failure, including a broadcast with no extras, goes to
 * PlatformAndroid's exception logger instead of leaving onReceive.
 */
package com.brivitor.unity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brivitor.resources.R;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "LCU:AlarmReceiver";
    /**
     * The builder and the O+ channel must use this same id, because on O and later a notification
     * posted to a channel id that was never created is not shown.
     */
    private static final String CHANNEL_ID = "notifications";

    private static void log(String msg) { Log.i(TAG, msg); }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        log("onReceive()");

        try {
            // Build the intent to execute in notification taps.
            Intent intentToLaunch = new Intent(ctx, LemonChiliActivity.class);
            // NEW_TASK is needed because a receiver's context has no task of its own. CLEAR_TOP
            // with SINGLE_TOP reuses a running LemonChiliActivity, which then gets onNewIntent
            // instead of a second instance being created.
            intentToLaunch.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm share one PendingIntent,
            // which is updated in place.
            PendingIntent launcher =
                    PendingIntent.getActivity(
                            ctx,
                            0,
                            intentToLaunch,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Sound for pre-oreo notifications, and for the channel on Oreo and up
            Uri alarmSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_sound);

            // Sounds have to be set via a Channel for android.os.Build.VERSION_CODES.O+
            Bundle extras = intent.getExtras();
            // If the broadcast carries no extras, extras is null and the first getString throws,
            // which lands in the catch below.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(ctx, CHANNEL_ID)
                            .setSmallIcon(ctx.getApplicationInfo().icon)
                            .setSound(alarmSound, AudioManager.STREAM_NOTIFICATION)
                            .setContentTitle(extras.getString("title"))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("text")))
                            .setContentText(extras.getString("text"))
                            .setContentIntent(launcher);


            NotificationManager notificationMan = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves that channel's sound unchanged, so
            // a different alarmSound only takes effect on O+ where the channel did not exist yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(alarmSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationMan.createNotificationChannel(channel);
            }
            // The fixed NOTIFICATION_ID makes each new alarm replace the notification already shown
            // instead of adding another.
            notificationMan.notify(PlatformAndroid.NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            PlatformAndroid.getInstance().logException(e);
        }
    }

}
