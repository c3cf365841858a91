package com.brivitor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.android.billingclient.api.PlayStoreStandIn;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-6: the application, and the activity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LemonChiliActivity> controller;
    private LemonChiliActivity activity;

    @Before
    public void launch() {
        LemonChiliStore.instance = null;
        PlayStoreStandIn.reset();
        controller = Robolectric.buildActivity(LemonChiliActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void applicationStartsAsReleaseBuild() {
        assertSame(app, LemonChiliApplication.current);
        assertFalse(LemonChiliApplication.current.isDebugBuild());
    }

    @Test
    public void launchSetsCurrentActivityAndClearsNotificationsAndAlarms() {
        assertSame(activity, UnityPlayer.currentActivity);
        new LemonChiliNotifications().ScheduleLocalNotification(60, "title", "body", 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());

        LemonChiliActivity next = Robolectric.buildActivity(LemonChiliActivity.class).setup().get();

        assertSame(next, UnityPlayer.currentActivity);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
