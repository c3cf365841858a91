/*
 * Checks the application object and LemonChiliActivity as Robolectric launches them: startup
 * state, the Back-key exit dialog, forwarding of new intents, the Bundle and Intent printers,
 * permission results, and purchase restores tied to resume and pause. Each test starts from a
 * freshly set-up activity kept in controller, so lifecycle steps such as newIntent, pause and
 * resume go through it. Store and billing state are static, so launch resets both before the
 * activity is built.
 */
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
import com.brivitor.resources.R;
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
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The application, and the activity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LemonChiliActivity> controller;
    private LemonChiliActivity activity;

    @Before
    public void launch() {
        // LemonChiliStore.instance is static and outlives a test, so it is cleared before each
        // launch.
        LemonChiliStore.instance = null;
        PlayStoreStandIn.reset();
        controller = Robolectric.buildActivity(LemonChiliActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void applicationStartsAsReleaseBuild() {
        // LemonChiliApplication.current is the Application that Robolectric created, and
        // isDebugBuild reports false under Robolectric.
        assertSame(app, LemonChiliApplication.current);
        assertFalse(LemonChiliApplication.current.isDebugBuild());
    }

    @Test
    public void uncaughtExceptionIsPassedOnToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] reported = new Throwable[1];
        // The recording handler is installed first, so that onCreate, run again below, finds it as
        // the handler to pass errors on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reported[0] = error);
        try {
            app.onCreate();
            RuntimeException crash = new RuntimeException("crash");
            // An exception that escapes a plain thread reaches the default handler installed by
            // onCreate, and the assert shows that the exception still arrives at the recorder.
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            assertSame(crash, reported[0]);
        } finally {
            // Restores the JVM-wide handler, so later tests are not routed into this test's
            // recorder.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void launchSetsCurrentActivityAndClearsNotificationsAndAlarms() {
        assertSame(activity, UnityPlayer.currentActivity);
        new LemonChiliNotifications().ScheduleLocalNotification(60, "title", "body", 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());

        // Setting up a second activity repeats the launch work: the new activity becomes
        // UnityPlayer.currentActivity, and the notification and alarm created above are cleared.
        LemonChiliActivity next = Robolectric.buildActivity(LemonChiliActivity.class).setup().get();

        assertSame(next, UnityPlayer.currentActivity);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    private boolean pressBack() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backShowsExitDialogWhoseYesSendsQuitGame() {
        assertTrue(pressBack());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_game_question), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted to the main looper, so the looper is idled before the
        // message count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, UnityMessages.sent("SendQuitGame").size());
        // Yes only tells the game to quit; the activity itself stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backNoDismissesAndDisabledDialogFallsThroughToDefault() {
        pressBack();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(UnityMessages.sent("SendQuitGame").isEmpty());

        activity.EnableExitSystemDialog(false);
        ShadowAlertDialog.reset();
        // With the exit dialog disabled, Back goes to the platform default, which needs the full
        // down and up pair before the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentIsForwardedToMessagingWithExtrasAndData() {
        // The int array extra checks that array values appear in the activity's log as their
        // contents.
        Intent tap = new Intent().setData(Uri.parse("lemonchili://gift")).putExtra("gift", "chili")
                .putExtra("levels", new int[] {1, 2});

        controller.newIntent(tap);

        // The forward is the next service the application started, and its action, data and extras
        // must match a messaging delivery.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(tap.getData(), forwarded.getData());
        assertEquals("chili", forwarded.getStringExtra("gift"));
        assertTrue(ShadowLog.getLogsForTag("LCU:Activity").toString().contains("levels=[1, 2]"));
    }

    @Test
    public void bundleToStringExpandsArraysAndNestedBundles() {
        Bundle inner = new Bundle();
        inner.putStringArray("names", new String[] {"a", "b"});
        Bundle outer = new Bundle();
        outer.putBundle("inner", inner);

        // Traced: outer holds the key inner, whose Bundle holds names = {a, b}; nested Bundles
        // print recursively and arrays by their contents, which gives
        // Bundle[inner=Bundle[names=[a, b]]]. A null Bundle still prints as Bundle[null], while a
        // null Intent yields null.
        assertEquals("Bundle[inner=Bundle[names=[a, b]]]", LemonChiliActivity.bundleToString(outer));
        assertEquals("Bundle[null]", LemonChiliActivity.bundleToString(null));
        assertNull(LemonChiliActivity.intentToString(null));
    }

    private void permissionResult(int requestCode, int grant) {
        activity.onRequestPermissionsResult(requestCode, new String[] {WRITE}, new int[] {grant});
    }

    @Test
    public void grantedPermissionResultSendsTrue() {
        permissionResult(2, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList("true"), UnityMessages.sent("RequestPermissionsResult"));
    }

    @Test
    public void deniedPermissionResultOpensSettingsOnlyWithoutRationale() {
        ShadowActivity shadow = shadowOf(activity);
        // A denial with request code 1, while no rationale is due, sends the player to this app's
        // details page, started for a result with code 3.
        permissionResult(1, PackageManager.PERMISSION_DENIED);

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.brivitor.sfb", settings.intent.getDataString());

        // Once the system says a rationale should be shown, a denial no longer opens settings but
        // is still reported.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        permissionResult(2, PackageManager.PERMISSION_DENIED);
        assertNull(shadow.getNextStartedActivityForResult());
        // Each denial reports false, whether or not the settings page opened.
        assertEquals(Arrays.asList("false", "false"), UnityMessages.sent("RequestPermissionsResult"));

        // Code 7 matches neither handled code, so the result is dropped and the count stays at
        // two.
        permissionResult(7, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, UnityMessages.sent("RequestPermissionsResult").size());
    }

    @Test
    public void resumeAndPurchasesUpdatedBroadcastRestoreUntilPause() {
        PlayStoreStandIn.list("android.test.purchased", "inapp", "1 EUR", 1000000, "EUR");
        LemonChiliStore store = new LemonChiliStore();
        store.RegisterProduct("android.test.purchased", false);
        store.Init("");
        // Makes the next flow complete as paid, so the item is owned before the lifecycle steps.
        PlayStoreStandIn.payNextFlow();
        store.StartPurchase("android.test.purchased");
        // Clears the log after the purchase; otherwise the purchase's own activation would be
        // counted below.
        ShadowLog.clear();

        // Each resume restores owned purchases, which gives one activation per restore.
        controller.pause().resume();
        assertEquals(1, UnityMessages.sent("SendProductActivation").size());

        // While the activity is resumed, a PURCHASES_UPDATED broadcast triggers another restore
        // once the looper runs the receiver.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UnityMessages.sent("SendProductActivation").size());

        // After pause, the same broadcast adds no activation.
        controller.pause();
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UnityMessages.sent("SendProductActivation").size());
    }
}
