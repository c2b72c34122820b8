/*
 * Checks what NpPermissionManager reports to Unity and how NPResource looks up resources by name.
 * Permissions are granted through the shadow Application and rationales are set through the shadow
 * PackageManager. Each answer is a JSON message to "Neptune.Common.NpPermissionSingleton", and the
 * state helper reads its permissionState.
 */
package jp.torrevia.neptune.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String OBJ = "Neptune.Common.NpPermissionSingleton";
    /**
     * Taken from getInstance and never handed the activity, yet its permission requests are
     * expected on the MainActivity built in setUp.
     */
    private final NpPermissionManager manager = NpPermissionManager.getInstance();
    private MainActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private int state(String method) throws Exception {
        // Waits for the next message for that method and returns its permissionState, so each call
        // consumes exactly one answer.
        return new JSONObject(Await.message(OBJ, method)).getInt("permissionState");
    }

    @Test
    public void requestPermissionsAnswersByState() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Already granted, so no dialog is shown and the answer is just PERMISSION_OK.
        manager.requestPermissions(NpPermissionManager.CAMERA);
        assertEquals(NpPermissionManager.PERMISSION_OK, state("OnRequestPermissionsResult"));

        // never asked for: the system dialog, though no rationale is due
        manager.requestPermissions(NpPermissionManager.RECORD_AUDIO);
        // The plugin's RECORD_AUDIO code is mapped to the Android permission name before the
        // request goes out.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // asked for before, and still no rationale: the user said not to ask again
        manager.requestPermissions(NpPermissionManager.RECORD_AUDIO);
        // Answered at once with PERMISSION_DO_NOT_ASK instead of a second system request.
        assertEquals(NpPermissionManager.PERMISSION_DO_NOT_ASK, state("OnRequestPermissionsResult"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(NpPermissionManager.shouldShowRequestPermissionRationale(NpPermissionManager.ACCESS_FINE_LOCATION));
        // With a rationale due, the request goes out with the plugin's own constant as its request
        // code.
        manager.requestPermissions(NpPermissionManager.ACCESS_FINE_LOCATION);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(NpPermissionManager.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionStateIsCheckedAndReported() throws Exception {
        assertFalse(NpPermissionManager.isCheckPermission(NpPermissionManager.GET_ACCOUNTS));
        // An unknown code such as 99 is answered with false rather than failing.
        assertFalse(NpPermissionManager.isCheckPermission(99));
        manager.isCheckPermissionState(NpPermissionManager.GET_ACCOUNTS);
        // Before any request, a permission that is not granted is PERMISSION_NG.
        assertEquals(NpPermissionManager.PERMISSION_NG, state("OnPermissionsStateCheckResult"));
        manager.requestPermissions(NpPermissionManager.GET_ACCOUNTS);
        manager.isCheckPermissionState(NpPermissionManager.GET_ACCOUNTS);
        // After a request with no rationale the state is PERMISSION_DO_NOT_ASK; once a rationale
        // is due it goes back to PERMISSION_NG.
        assertEquals(NpPermissionManager.PERMISSION_DO_NOT_ASK, state("OnPermissionsStateCheckResult"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        manager.isCheckPermissionState(NpPermissionManager.GET_ACCOUNTS);
        assertEquals(NpPermissionManager.PERMISSION_NG, state("OnPermissionsStateCheckResult"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertTrue(NpPermissionManager.isCheckPermission(NpPermissionManager.GET_ACCOUNTS));
        manager.isCheckPermissionState(NpPermissionManager.GET_ACCOUNTS);
        assertEquals(NpPermissionManager.PERMISSION_OK, state("OnPermissionsStateCheckResult"));
    }

    @Test
    public void resourcesAreFoundByName() {
        // getResourceId returns 0 for a missing name, and getStyleableIntArray returns null.
        assertNotEquals(0, NPResource.getResourceId("skip", "drawable"));
        assertNotEquals(0, NPResource.getResourceId("app_name", "string"));
        assertEquals(0, NPResource.getResourceId("missing", "drawable"));
        assertNull(NPResource.getStyleableIntArray("Missing"));
    }
}
