package twsonet.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.gcm.NpPushUtil;
import jp.torrevia.neptune.plugin.sns.NpTwitter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearMessages() {
        // The message list is static, so it is cleared before each test; otherwise a message left
        // by an earlier test could satisfy this test's wait.
        UnityPlayer.messages.clear();
    }

    @Test
    public void startSetsCurrentActivityAndForegroundFlag() {
        // setup() takes the activity through create, start and resume, so the foreground flag
        // should already be set here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);
        SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity, NeptuneConstants.APP_MANAGER_SP_NAME);
        assertTrue(prefs.getBoolean(NeptuneConstants.APP_FOREGROUND_KEY, false));
        controller.pause();
        // The default is true, so this passes only if pausing really stored false, not if the key
        // is simply missing; the default of false above works the same way in reverse.
        assertFalse(prefs.getBoolean(NeptuneConstants.APP_FOREGROUND_KEY, true));
    }

    @Test
    public void permissionResultReachesUnity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The state follows the grant result: granted gives 1 here and denied gives 2 below. The
        // request code comes back as the permission field (5 below).
        assertEquals(1, new JSONObject(Await.message("Neptune.Common.NpPermissionSingleton", "OnRequestPermissionsResult")).getInt("permissionState"));
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject denied = new JSONObject(Await.message("Neptune.Common.NpPermissionSingleton", "OnRequestPermissionsResult"));
        assertEquals(5, denied.getInt("permission"));
        assertEquals(2, denied.getInt("permissionState"));
    }

    @Test
    public void activityResultReachesThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the Twitter request code, so the result should go to the Twitter plugin and come
        // back as an onTweetComplete message with an empty payload.
        activity.startActivityForResult(new Intent(Intent.ACTION_SEND), NpTwitter.RC_TWITTER);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Delivers RESULT_OK with no data for the activity that was just started, as if it had
        // finished, which makes the activity's result callback run.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("", Await.message("NpTwitterSingleton", "onTweetComplete"));
    }
}
