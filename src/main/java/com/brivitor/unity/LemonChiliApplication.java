/*
 * Stores itself in the static current field at startup and logs a banner when the debug_build
 * boolean resource is true. It also installs a default handler that prints any uncaught throwable
 * and then passes it to the handler that was installed before.
 */
package com.brivitor.unity;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class LemonChiliApplication extends MultiDexApplication {
    private static final String TAG = "LCU:Application";
    /**
     * Set in onCreate; null before the application has been created.
     */
    public static LemonChiliApplication current;

    private static void log(String msg) { Log.i(TAG, msg); }

    public boolean isDebugBuild() {

        // getIdentifier returns 0 when no bool resource named debug_build exists, so a missing
        // resource counts as a release build.
        int resId = getResources().getIdentifier("debug_build", "bool", getPackageName());
        return resId != 0 && getResources().getBoolean(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        if (isDebugBuild()) {
            log("******* THIS IS A DEVELOPMENT BUILD! *******");
        }
        // Uncaught throwables on any thread are printed, then passed on to the previous default
        // handler, which reports the crash.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println(t + " throws exception: " + e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }});
    }
}
