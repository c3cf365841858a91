/*
 * Calls each LemonChiliMediaShare method against a launched activity and unpacks the chooser it
 * starts, checking the MIME type and reading the shared file back through its FileProvider content
 * URI. The share calls take paths, so the tests first write files into the activity's cache, files
 * and external directories, where the provider serves them.
 */
package com.brivitor.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Sharing through choosers. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliMediaShareTest {
    private final LemonChiliMediaShare share = new LemonChiliMediaShare();
    private LemonChiliActivity activity;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps its roots for the process, while Robolectric gives each test new directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it before the static map is emptied.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(LemonChiliActivity.class).setup().get();
    }

    private static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The intent inside a chooser, checked to be a chooser. */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share calls wrap the ACTION_SEND intent in a chooser, and the inner intent travels
        // as EXTRA_INTENT.
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    private static byte[] entry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return zip.getInputStream(entry).readAllBytes();
    }

    /** The bytes behind the shared stream, checked to be a readable content URI from the FileProvider. */
    private byte[] streamed(Intent intent) throws IOException {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.brivitor.sfb", uri.getAuthority());
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the activity's ContentResolver shows that the URI resolves to a real
        // file under a provider root.
        return activity.getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void mailIssueZipsLogAndScreenshotAndSharesForResult() throws Exception {
        byte[] log = "crash at level 3".getBytes(StandardCharsets.UTF_8);
        // Arbitrary bytes; the test needs only an exact round trip through the archive.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        File dir = activity.getCacheDir();

        // The log and the screenshot go into the archive under fixed names, unity_log.txt and
        // screenshot.png, whatever their source file names are.
        share.MailIssue(write(dir, "Player.log", log).getPath(), write(dir, "shot.png", png).getPath());

        // MailIssue builds issue_data.zip in the external cache directory, which is where the test
        // opens it.
        File zipFile = new File(activity.getExternalCacheDir(), "issue_data.zip");
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertArrayEquals(log, entry(zip, "unity_log.txt"));
            assertArrayEquals(png, entry(zip, "screenshot.png"));
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Unlike the other shares, the issue mail is started for a result, with request code 100.
        assertEquals(100, started.requestCode);
        Intent intent = shared(started.intent);
        assertEquals("application/zip", intent.getType());
        // The streamed bytes must equal the archive on disk, byte for byte.
        assertArrayEquals(Files.readAllBytes(zipFile.toPath()), streamed(intent));
    }

    @Test
    public void mailIssueWithMissingFileSharesNothing() throws Exception {
        File log = write(activity.getCacheDir(), "Player.log", new byte[] {1});

        // One missing input stops the whole share: the FileNotFoundException is logged under
        // LCU:PlatformAndroid and no activity starts.
        share.MailIssue(log.getPath(), new File(activity.getCacheDir(), "missing.png").getPath());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("LCU:PlatformAndroid").toString().contains("FileNotFoundException"));
    }

    @Test
    public void mailJsonFileSharesItAsJson() throws Exception {
        byte[] json = "{\"level\":3}".getBytes(StandardCharsets.UTF_8);

        // A file in the internal files directory can still be reached through the provider.
        share.MailJSONFile(write(activity.getFilesDir(), "save.json", json).getPath());

        Intent intent = shared(shadowOf(activity).getNextStartedActivity());
        assertEquals("application/json", intent.getType());
        assertArrayEquals(json, streamed(intent));
    }

    @Test
    public void shareImageSharesContentUriFromTheFileProvider() throws Exception {
        // getExternalFilesDir(null) gives the app's root external files directory.
        File image = write(activity.getExternalFilesDir(null), "shot.png", new byte[] {1, 2});

        share.ShareImage(image.getPath());

        Intent intent = shared(shadowOf(activity).getNextStartedActivity());
        assertEquals("image/png", intent.getType());
        assertArrayEquals(new byte[] {1, 2}, streamed(intent));
    }

    @Test
    public void shareTextSharesSubjectAndMessage() {
        // Text needs no file, so the subject and the message travel as plain extras.
        share.ShareText("Lemon Chili", "Come and play!");

        Intent intent = shared(shadowOf(activity).getNextStartedActivity());
        assertEquals("text/plain", intent.getType());
        assertEquals("Lemon Chili", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come and play!", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
