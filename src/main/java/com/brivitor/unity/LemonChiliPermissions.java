/*
 * Checks and requests the write-external-storage permission for Unity by a string name.
 * PermissionIsGranted and AskForPermission recognise only "WriteExternalStorage". The request uses
 * code 2, and LemonChiliActivity.onRequestPermissionsResult reports that result back to Unity.
 * Both methods read UnityPlayer.currentActivity.
 */
package com.brivitor.unity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class LemonChiliPermissions {
    private static final String TAG = "LCU:Permissions";

    private static void log(String msg) { Log.i(TAG, msg); }

    /**
     * Requests the permission only when it is not already granted; a granted permission causes no
     * request and so no callback to Unity.
     */
    void CheckWriteStoragePermissionGranted() {
        log("CheckWriteStoragePermissionGranted() Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

        int writePermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            log("WRITE_EXTERNAL_STORAGE Permission is granted1");
        } else {
            log("WRITE_EXTERNAL_STORAGE Permission is revoked1");
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    public boolean PermissionIsGranted(String name) {
        log("PermissionIsGranted " + name);
        // Any name other than "WriteExternalStorage" returns false.
        switch (name) {
            case "WriteExternalStorage":
                int writePermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean permissionEnabled = writePermission == PackageManager.PERMISSION_GRANTED;
                log("WriteExternalStorage granted " + permissionEnabled);
                return permissionEnabled;
        }

        return false;
    }

    public void AskForPermission(String name) {
        log("AskForPermission: " + name);
        // Unrecognised names do nothing.
        switch (name) {
            case "WriteExternalStorage":
                CheckWriteStoragePermissionGranted();
                break;
        }
    }
}
