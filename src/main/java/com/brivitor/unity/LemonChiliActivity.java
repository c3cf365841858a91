/*
 * Hosts the Unity player and passes Android events on to it. Lifecycle callbacks delegate to
 * UnityPlayerActivity inside try blocks that send exceptions to PlatformAndroid, and onCreate also
 * clears notifications and alarms. Purchases are restored on each resume, and a PURCHASES_UPDATED
 * receiver is registered in onResume and removed in onPause, so the two steps stay paired. The
 * back key can raise an exit dialog, and permission results for request codes 1 and 2 are sent to
 * Unity's "PlatformServices" object through UnitySendMessage. New intents are copied to Firebase's
 * MessageForwardingService.
 */
package com.brivitor.unity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.google.firebase.messaging.MessageForwardingService;
import com.brivitor.resources.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

public class LemonChiliActivity extends UnityPlayerActivity  {
        private static final String TAG = "LCU:Activity";
        /**
         * Read only in onKeyDown. It starts true, so the back key asks before quitting until
         * EnableExitSystemDialog(false) is called.
         */
        private boolean showExitDialog = true;
        /**
         * Non-null only between registerPurchasesUpdated in onResume and the unregister in
         * onPause.
         */
        private BroadcastReceiver purchasesUpdated = null;

        private static void log(String msg) { Log.i(TAG, msg); }
        /**
         * Returns null for a null intent; otherwise it returns the intent's own text followed by
         * its extras as rendered by bundleToString.
         */
        public static String intentToString(Intent intent) {
                if (intent == null) {
                        return null;
                }
                return intent.toString() + " " + bundleToString(intent.getExtras());
        }
        /**
         * Renders each key as key=value inside "Bundle[...]", separated by commas; a null bundle
         * gives "Bundle[null]" and an empty one gives "Bundle[]". For example, a=1 and
         * b=int[]{2,3} render as "Bundle[a=1, b=[2, 3]]". The order of entries follows keySet and
         * is not fixed.
         */
        public static String bundleToString(Bundle bundle) {
                StringBuilder out = new StringBuilder("Bundle[");

                if (bundle == null) {
                        out.append("null");
                } else {
                        boolean first = true;
                        for (String key : bundle.keySet()) {
                                if (!first) {
                                        out.append(", ");
                                }

                                out.append(key).append('=');

                                Object value = bundle.get(key);

                                // Arrays are expanded element by element because an array's own
                                // toString prints only its type and hash.
                                if (value instanceof int[]) {
                                        out.append(Arrays.toString((int[]) value));
                                } else if (value instanceof byte[]) {
                                        out.append(Arrays.toString((byte[]) value));
                                } else if (value instanceof boolean[]) {
                                        out.append(Arrays.toString((boolean[]) value));
                                } else if (value instanceof short[]) {
                                        out.append(Arrays.toString((short[]) value));
                                } else if (value instanceof long[]) {
                                        out.append(Arrays.toString((long[]) value));
                                } else if (value instanceof float[]) {
                                        out.append(Arrays.toString((float[]) value));
                                } else if (value instanceof double[]) {
                                        out.append(Arrays.toString((double[]) value));
                                } else if (value instanceof String[]) {
                                        out.append(Arrays.toString((String[]) value));
                                } else if (value instanceof CharSequence[]) {
                                        out.append(Arrays.toString((CharSequence[]) value));
                                } else if (value instanceof Parcelable[]) {
                                        out.append(Arrays.toString((Parcelable[]) value));
                                } else if (value instanceof Bundle) {
                                        // Nested bundles recurse, so an inner bundle appears as
                                        // Bundle[...] inside the value.
                                        out.append(bundleToString((Bundle) value));
                                } else {
                                        // Any other value, null included, goes through
                                        // StringBuilder.append(Object), so a null value prints as
                                        // "null".
                                        out.append(value);
                                }

                                // Set after the first entry, so the separator comes before every
                                // entry except the first.
                                first = false;
                        }
                }

                out.append("]");
                return out.toString();
        }


        @Override
        protected void onNewIntent(Intent intent) {
                try {
                        // Copies the new intent's extras and data into an intent with the
                        // messaging RECEIVE action and queues it on MessageForwardingService. This
                        // passes a message carried by a notification tap to Firebase Messaging
                        // even when the activity is already running.
                        Intent forwarderIntent = new Intent(this, MessageForwardingService.class);
                        forwarderIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                        forwarderIntent.putExtras(intent);
                        forwarderIntent.setData(intent.getData());
                        MessageForwardingService.enqueueWork(this, forwarderIntent);

                    log(">>>> onNewIntent: " + intentToString(forwarderIntent));
                        // super is called after forwarding, so the base activity still receives
                        // the intent; if forwarding throws, the call to super is skipped.
                        super.onNewIntent(intent);
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        @Override
        protected  void onCreate(Bundle savedInstanceState) {
                try {
                        // Any player already attached to this instance is destroyed and cleared
                        // before super.onCreate runs.
                        if (mUnityPlayer != null) {
                            mUnityPlayer.destroy();
                            mUnityPlayer = null;
                        }

                        super.onCreate(savedInstanceState);
                        Log.i(TAG, "Activity onCreate");
                        // Opening the game removes shown notifications and cancels the alarms with
                        // request codes 0 to 9. If this throws, the exception is logged and
                        // onCreate still returns after super has run.
                        LemonChiliNotifications.clearAllNotifications();
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        /**
         * From here to onStop, each override only adds exception logging around the base
         * behaviour.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                try {
                        super.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        @Override
        protected void onStart() {
                try {
                        super.onStart();
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        @Override
        protected void onStop() {
                try {
                        super.onStop();
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        @Override
        protected void onResume() {
                try {
                        super.onResume();

                        // Each resume asks the store to restore purchases, but only once the store
                        // singleton exists.
                        if(LemonChiliStore.instance != null) {
                            LemonChiliStore.instance.RestorePurchases();
                        }

                        // Registered here and unregistered in onPause, so the receiver is live
                        // only while the activity is resumed.
                        registerPurchasesUpdated();

                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        private void registerPurchasesUpdated() {

                // Each broadcast triggers the same restore as onResume; nothing is read from the
                // broadcast intent.
                purchasesUpdated = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            if(LemonChiliStore.instance != null) {
                                LemonChiliStore.instance.RestorePurchases();
                            }
                        }
                };

                IntentFilter iff = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchasesUpdated, iff);
        }

        @Override
        protected void onPause() {
                try {
                        super.onPause();
                        // The null check skips unregistering when onResume failed before
                        // registering, since unregistering an unknown receiver throws
                        // IllegalArgumentException. Clearing the field stops a second onPause from
                        // unregistering twice.
                        if(purchasesUpdated != null) {
                                unregisterReceiver(purchasesUpdated);
                                purchasesUpdated = null;
                        }


                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        @Override
        public void onDestroy () {
                try{
                        super.onDestroy();
                        // PlatformAndroid is torn down after the base activity; an exception from
                        // either goes to its logger.
                        PlatformAndroid.getInstance().onDestroy();
                } catch (Exception e) {
                        PlatformAndroid.getInstance().logException(e);
                }
        }

        /**
         * Only delegates to the base activity; the exit dialog is driven from onKeyDown, not from
         * here.
         */
        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

        /**
         * Turns the back-key exit dialog on or off; the flag is read at each back-key press.
         */
        public void EnableExitSystemDialog(boolean enabled) {
                showExitDialog = enabled;
        }


        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                log("Key down = " + keyCode);

                // Only the back key with the flag set is handled here. Every other key, and the
                // back key with the dialog off, goes to the base activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if( showExitDialog ) {
                                log( "Display exit dialog." );
                                new AlertDialog.Builder( this )
                                        .setIcon( android.R.drawable.ic_dialog_alert )
                                        .setTitle( "" )
                                        .setMessage( R.string.exit_game_question )
                                        .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick( DialogInterface dialog, int which ) {

                                                        log( "Closing main activity." );
                                                        // Sends SendQuitGame with an empty argument to the
                                                        // Unity object "PlatformServices"; this activity
                                                        // does not finish itself here.
                                                        UnityPlayer.UnitySendMessage("PlatformServices", "SendQuitGame", "");
                                                }
                                        } )
                                        .setNegativeButton( R.string.no, null )
                                        .create()
                                        .show();
                                // Returning true consumes the key, so the base activity does not
                                // also handle back.
                                return true;
                        } else {
                                return super.onKeyDown( keyCode, event );
                        }
                } else {
                        return super.onKeyDown( keyCode, event );
                }
        }

        /**
         * Returns the package's versionName, or "0.0.0" when the package lookup throws.
         */
        private String getVersion() {
                String version = "0.0.0";
                try {
                        version = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionName;
                } catch( Exception e ) {
                        PlatformAndroid.getInstance().logException(e);
                }

                return version;
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // The log reads element 0 only when both arrays are non-empty, because a cancelled
                // request delivers empty arrays.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                log("onRequestPermissionsResult: requestCode=" + requestCode
                        + (permissions.length > 0 && grantResults.length > 0
                                ? " permissions[0]=" + permissions[0] + " grantResults[0]=" + grantResults[0]
                                : ""));
                for(int i = 0; i < grantResults.length; i++) {
                        log("grantResults =" + grantResults[i]);
                }

                // Codes 1 and 2 share one path, and code 2 is the write-storage request made by
                // LemonChiliPermissions. Any other code is only logged.
                switch (requestCode) {

                        case 1:
                        case 2:
                        {
                                // If request is cancelled, the result arrays are empty.
                                if (grantResults.length > 0
                                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        log("Permission: " + permissions[0] + "was " + grantResults[0]);
                                        UnityPlayer.UnitySendMessage("PlatformServices", "RequestPermissionsResult", "true");
                                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                                        log("Permission is revoked: Show settings");

                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getApplicationContext().getPackageName(), null);
                                        intent.setData(uri);
                                        // onActivityResult only calls super, so returning from
                                        // settings sends nothing to Unity.
                                        startActivityForResult(intent, 3);

                                        UnityPlayer.UnitySendMessage("PlatformServices", "RequestPermissionsResult", "false");
                                }
                                else {
                                        // Reached when the arrays are empty or when the system
                                        // would still show a rationale; in both cases Unity gets
                                        // false.
                                        log("Permission is revoked");
                                        UnityPlayer.UnitySendMessage("PlatformServices", "RequestPermissionsResult", "false");
                                }
                        }
                }
        }
}
