/*
 * Drives the plugin the way a game would, one scripted step after another on a single activity,
 * and each host line marks the next step in the printed output. The steps share the Robolectric
 * main looper and the static state held by PlayStoreStandIn and the store, so their order matters:
 * the product is listed before the store starts, and the activity exists before any plugin class
 * is called.
 */
package com.brivitor.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.billingclient.api.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches LemonChiliActivity, then the calls that the game's
 * scripts make. It prints the plugin's log and each UnitySendMessage. The default test run skips
 * it: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static void host(String what) {
        System.out.println("---- " + what);
    }

    @Test
    public void run() {
        // Sends android.util.Log output to the console, so the plugin's log lines appear between
        // the step markers.
        ShadowLog.stream = System.out;
        host("Google Play lists a product");
        // Listed before Init so the store can find the product; the price is in micros, so 990000
        // reads as 0.99.
        PlayStoreStandIn.list("android.test.purchased", "inapp", "0,99 €", 990000, "EUR");

        host("Android launches LemonChiliActivity");
        LemonChiliActivity activity = Robolectric.buildActivity(LemonChiliActivity.class).setup().get();

        host("the game registers its product and starts the store");
        LemonChiliStore store = new LemonChiliStore();
        store.RegisterProduct("android.test.purchased", false);
        store.Init("");
        host("the game buys it; the player cancels the payment");
        // No payNextFlow call comes before this, so the payment flow ends unpaid, which plays the
        // cancelled payment.
        store.StartPurchase("android.test.purchased");

        host("the game schedules a notification, and its alarm fires");
        new LemonChiliNotifications().ScheduleLocalNotification(3600, "Lemon Chili", "Your chilis are ripe!", 1);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the broadcast that the fired alarm delivered, so the notification exists before the
        // next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        host("notifications shown: " + shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications());

        host("the game shares a text");
        new LemonChiliMediaShare().ShareText("Lemon Chili", "Come and play!");
        host("started: " + shadowOf(activity).getNextStartedActivity());

        host("the game asks for storage; the player allows it");
        new LemonChiliPermissions().AskForPermission("WriteExternalStorage");
        host("requested: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Request code 2 is the code whose grant the activity reports to the game.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        host("the player presses Back and answers Yes");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the Yes click's queued work run, so the quit message it sends appears in the
        // output.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
