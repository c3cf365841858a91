/*
 * Hands files and text from a Unity game to Android's share sheet. Each public method builds an
 * ACTION_SEND intent, wraps it in a chooser titled "Share using" and starts it from
 * UnityPlayer.currentActivity, so that activity must be set before any call. File paths become
 * content URIs through FileProvider, with the app's package name as authority, and read permission
 * is granted on the intent. MailIssue first packs a log and a screenshot into one zip in the
 * external cache directory and shares that.
 */
package com.brivitor.unity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LemonChiliMediaShare {

    private static final String TAG = "LCU:MediaShare";

    /**
     * Reads the whole file into one array sized from file.length() with a single read call, then
     * stores it as an entry called name; any I/O error goes back to the caller.
     */
    private void addFileToZip(ZipOutputStream out, String path, String name) throws Exception {
        File file = new File(path);

        // read bytes of file to be zipped
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = new byte[(int) file.length()];
        in.read(bytes);
        in.close();

        // add file to zip
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * The zip always has the same name, so each call overwrites the previous issue_data.zip; if
     * either input file can't be read, the exception is logged through PlatformAndroid and nothing
     * is shared.
     */
    public void MailIssue(String logPath, String screenshotPath) {
        log("sharing issue log " + logPath + " screenshot " + screenshotPath);

        // create zip file
        File fileZip = new File(UnityPlayer.currentActivity.getExternalCacheDir(), "issue_data.zip");

        try (FileOutputStream zipOut = new FileOutputStream(fileZip);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(zipOut))) {

            // add log file
            addFileToZip(out, logPath, "unity_log.txt");

            // add screenshot
            addFileToZip(out, screenshotPath, "screenshot.png");

            // Closing here finishes the zip before it is shared; the later automatic close of the
            // same streams has nothing left to write.
            out.close();
        } catch (Exception e) {
            PlatformAndroid.getInstance().logException(e);
            return;
        }

        // share zip file using native sharing
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getApplicationContext().getPackageName(), fileZip));
        Intent chooser = Intent.createChooser(emailIntent, "Share using");
        // Unlike the other methods, this one uses startActivityForResult, so the activity gets the
        // chooser's result under PlatformAndroid.NOTIFICATION_RC.
        UnityPlayer.currentActivity.startActivityForResult(chooser, PlatformAndroid.NOTIFICATION_RC);
    }

    public void MailJSONFile(String path) {
        log("sharing json " + path);

        // share file using native sharing
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/json");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The path must lie in a directory the FileProvider is set up to serve, or getUriForFile
        // throws IllegalArgumentException.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getApplicationContext().getPackageName(), new File(path)));
        Intent chooser = Intent.createChooser(emailIntent, "Share using");
        UnityPlayer.currentActivity.startActivity(chooser);
    }

    public void ShareImage(String path) {
        log("sharing image " + path);
        Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getApplicationContext().getPackageName(), new File(path));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Share using"));
    }

    /**
     * Shares only text extras, so no URI or read permission flag is needed.
     */
    public void ShareText(String subject, String message) {
        log("sharing text subject " + subject + " message " + message);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Share using"));
    }
}
