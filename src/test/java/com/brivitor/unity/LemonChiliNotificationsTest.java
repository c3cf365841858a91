/*
 * Schedules, fires and clears local notifications through LemonChiliNotifications and reads the
 * results from Robolectric's alarm and notification managers. Scheduling leaves a wake-up alarm
 * whose PendingIntent carries the title and text; firing it broadcasts to a receiver that posts
 * the notification once the main looper is idled. The two shadows are taken in launch, after the
 * activity exists, and every test shares them.
 */
package com.brivitor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brivitor.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Local notifications and the settings page. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LemonChiliNotifications notifications = new LemonChiliNotifications();
    private LemonChiliActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(LemonChiliActivity.class).setup().get();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        shown = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void scheduleSetsWakeUpAlarmWithTitleAndTextReplacingSameCode() {
        // Both calls use code 4, so the second replaces the first, and one alarm remains with the
        // later title and time.
        notifications.ScheduleLocalNotification(60, "Old", "old text", 4);
        long before = System.currentTimeMillis();
        notifications.ScheduleLocalNotification(3600, "Lemon Chili", "Your chilis are ripe", 4);
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The clock is read on both sides of the call, so 3600 seconds must land between before +
        // 3,600,000 ms and after + 3,600,000 ms.
        assertTrue(alarm.triggerAtTime >= before + 3600_000 && alarm.triggerAtTime <= after + 3600_000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Lemon Chili", intent.getStringExtra("title"));
        assertEquals("Your chilis are ripe", intent.getStringExtra("text"));
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheActivity() {
        notifications.ScheduleLocalNotification(60, "Lemon Chili", "Your chilis are ripe", 2);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm's broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is read under id 1 although it was scheduled with code 2, so the posted
        // id is not the schedule code.
        Notification notification = shown.getNotification(1);
        assertEquals("Lemon Chili", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chilis are ripe", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(com.brivitor.sfb.R.mipmap.app_icon, notification.getSmallIcon().getResId());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        // The channel's sound is a raw-resource URI built from the package name and the resource
        // id.
        assertEquals("android.resource://com.brivitor.sfb/" + R.raw.notification_sound, channel.getSound().toString());
        // Checks that the sound resource is packaged and not empty, not just referenced.
        assertTrue(app.getResources().openRawResourceFd(R.raw.notification_sound).getLength() > 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LemonChiliActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void alarmIntentWithoutExtrasIsLoggedNotThrown() {
        // Sent by hand with no title or text extras; the receiver's NullPointerException is caught
        // and logged, so nothing is posted.
        app.sendBroadcast(new Intent("android.media.action.DISPLAY_NOTIFICATION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown.getAllNotifications().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("LCU:PlatformAndroid").toString().contains("NullPointerException"));
    }

    @Test
    public void cleanCancelsShownNotificationsAndAlarmsZeroToNine() {
        // Codes 9 and 10 sit on either side of the edge of the range that cleaning covers.
        notifications.ScheduleLocalNotification(60, "Nine", "nine", 9);
        notifications.ScheduleLocalNotification(60, "Ten", "ten", 10);
        app.getSystemService(NotificationManager.class).notify(1, new Notification());

        // Cancels every shown notification but only the alarms with request codes 0 to 9, so the
        // code-10 alarm survives.
        notifications.CleanScheduledNotifications();

        assertTrue(shown.getAllNotifications().isEmpty());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(10, shadowOf(left.get(0).operation).getRequestCode());
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() {
        shown.setNotificationsEnabled(false);
        assertFalse(notifications.IsNotificationsEnabled());
        shown.setNotificationsEnabled(true);
        assertTrue(notifications.IsNotificationsEnabled());
    }

    @Test
    public void openApplicationSettingsOpensThisAppsDetails() {
        // The call starts the details page for com.brivitor.sfb without any dialog being answered
        // first.
        notifications.OpenApplicationSettings("title", "description", "settings", "reject");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.brivitor.sfb", started.getDataString());
    }
}
