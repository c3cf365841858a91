/*
 * Checks LemonChiliPermissions against Robolectric's grant table, after launching the activity
 * that the requests go through. Only the name WriteExternalStorage is ever granted or requested
 * here; Camera is neither.
 */
package com.brivitor.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The write-storage permission. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliPermissionsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final LemonChiliPermissions permissions = new LemonChiliPermissions();
    private ShadowActivity activity;

    @Before
    public void launch() {
        // Only the activity's shadow is kept, because the requests are read from it.
        activity = shadowOf(Robolectric.buildActivity(LemonChiliActivity.class).setup().get());
    }

    @Test
    public void permissionIsGrantedFollowsTheGrantForWriteExternalStorageOnly() {
        assertFalse(permissions.PermissionIsGranted("WriteExternalStorage"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        assertTrue(permissions.PermissionIsGranted("WriteExternalStorage"));
        // Camera reads false even while write storage is granted.
        assertFalse(permissions.PermissionIsGranted("Camera"));
    }

    @Test
    public void askForPermissionRequestsWithCodeTwoOnlyWhenNotGranted() {
        // An unknown name requests nothing, and neither does an already granted permission, so no
        // request is recorded at all.
        permissions.AskForPermission("Camera");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        permissions.AskForPermission("WriteExternalStorage");
        assertNull(activity.getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        permissions.AskForPermission("WriteExternalStorage");
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Code 2 is the request code whose grant the activity reports to the game as true.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
    }
}
