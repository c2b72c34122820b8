/*
 * Robolectric tests that check the plugin's device, network, dialog, indicator, airplane-mode and
 * download helpers against a freshly set-up MainActivity. Each test starts with
 * UnityPlayer.messages cleared and a new activity, so the messages it checks through Await.message
 * come from that test alone. The network helper writes shadow NetworkInfo entries, and the
 * connection-status test combines them to walk through each case. The download test runs a
 * loopback HTTP server, and a flag can switch its answers to 404 partway through the test.
 */
package jp.torrevia.neptune.plugin.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Kept so a test can pause and resume the activity, which changes how airplane-mode broadcasts
     * are handled.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // UnityPlayer.messages is shared static state, so clearing it keeps an earlier test's
        // messages out of this test's waits and out of the emptiness check in airplaneModeChanges.
        UnityPlayer.messages.clear();
        // setup() takes the activity through create, start and resume, so every test begins with
        // it in the foreground.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void deviceAndAppInfo() {
        assertEquals(activity.getExternalFilesDir(null).toString(), NPDevice.getExternalFilesDir());
        assertEquals(android.os.Build.VERSION.RELEASE, NPDevice.getDeviceOSVersion());
        assertEquals(android.os.Build.MODEL, NPDevice.getDeviceModel());
        // Free space is expected as a whole number formatted as a double, for example "1024.0", so
        // only the ".0" ending is checked and not the amount.
        assertTrue(NPDevice.getFreeStorageSpace().endsWith(".0"));
        assertTrue(NPDevice.getFreeStorageSpaceForSDCard().endsWith(".0"));
        // The SD card counts as usable only when storage is fully mounted, so a read-only mount
        // must report false and switching back to MEDIA_MOUNTED must report true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(NPDevice.getIsSDCardEnable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NPDevice.getIsSDCardEnable());
        assertEquals("1.0", NPDevice.getVersion(activity));
        assertEquals(1, NPDevice.getVersionCode(activity));
        // Only the model is checked, wrapped in underscores, so the other parts of the platform
        // string can change without breaking the test.
        assertTrue(NPDevice.getPlatform().contains("_" + android.os.Build.MODEL + "_"));
        assertEquals(android.os.Build.PRODUCT, NPDevice.getProduct());
        assertEquals(android.os.Build.DEVICE, NPDevice.getDevice());
        // The currency, country and language values depend on Robolectric's default en_US locale.
        assertEquals("USD", NPDevice.getCurrencyCode(activity));
        assertEquals("US", NPDevice.getCountryCode());
        assertEquals("en", NPDevice.getLanguageCode());
        assertEquals("en_US", NPDevice.getLocaleLanguageAndCountry());
        // 36 is the length of a UUID in its text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, NPUuidGenerator.generateUUID().length());
    }

    @Test
    public void devicePermissionsFollowGrants() {
        // Device permission follows only the WRITE_EXTERNAL_STORAGE grant, and that grant does not
        // make the accounts permission true.
        assertFalse(NPDevice.isDevicePermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NPDevice.isDevicePermission(activity));
        assertFalse(NPDevice.isAccountsPermission(activity));
    }

    /**
     * Replaces the shadow NetworkInfo for one network type and marks it available. A CONNECTED
     * state maps to DetailedState.CONNECTED, and any other state maps to DISCONNECTED.
     */
    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    @Test
    public void connectStatusPrefersWifi() {
        // Status 0 with both networks down, 1 with only mobile connected, and 2 once Wi-Fi is also
        // connected, so Wi-Fi wins when both are up.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, NPDevice.getConnectStatus(activity));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(1, NPDevice.getConnectStatus(activity));
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(2, NPDevice.getConnectStatus(activity));
        // a Wi-Fi-only tablet has no mobile network at all
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With the mobile entry set to null, getConnectStatus must still read Wi-Fi as 2 rather
        // than fail on the missing info.
        assertEquals(2, NPDevice.getConnectStatus(activity));
    }

    @Test
    public void popupRecordsTheButton() {
        NPDevice.popup(activity, "Quit", "Quit the game?");
        // The popup is shown asynchronously, so the test waits for a dialog to exist before
        // clicking it.
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button sets the cancel key to 2 and leaves the activity running.
        Await.until(() -> NPDevice.getIsCancelKey() == 2);
        assertFalse(activity.isFinishing());
        // The cancel key is static and keeps its value between popups, so it is reset before the
        // second popup, which makes the next value come only from the next click.
        NPDevice.setIsCancelKey(0);
        NPDevice.popup(activity, "Quit", "Quit the game?");
        // The test waits for isShowing rather than non-null because getLatestDialog still returns
        // the first dialog until the new popup appears.
        Await.until(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button sets the cancel key to 1 and also finishes the activity.
        Await.until(() -> NPDevice.getIsCancelKey() == 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void indicatorIsAddedAndRemoved() {
        NPIndicator.AddIndicator(activity, 0.5f);
        // The indicator is recognised as a ProgressBar under the content view. Waiting instead of
        // asserting at once allows both the add and the removal to land later.
        Await.until(() -> Await.find(activity.findViewById(android.R.id.content), ProgressBar.class) != null);
        NPIndicator.RemoveIndicator(activity);
        Await.until(() -> Await.find(activity.findViewById(android.R.id.content), ProgressBar.class) == null);
    }

    @Test
    public void airplaneModeChanges() {
        NpAirPlaneMode airplane = NpAirPlaneMode.getInstance();
        // The getter is expected to follow the AIRPLANE_MODE_ON global setting directly, with no
        // broadcast needed.
        assertFalse(airplane.getAirPlaneMode());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(airplane.getAirPlaneMode());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertFalse(airplane.getAirPlaneMode());

        // With the receiver enabled and the activity resumed, a change broadcast is forwarded to
        // Unity with "true", matching the intent's state extra.
        airplane.setAirPlaneModeRecieverEnable(true);
        Intent changed = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true);
        activity.sendBroadcast(changed);
        assertEquals("true", Await.message("NpAirPlaneModeSingleton", "OnAirPlaneModeChanged"));

        // While the activity is paused, the same broadcast sets a switching flag. The two
        // assertions show that the first read returns true and clears it, so the second read is
        // false.
        controller.pause();
        activity.sendBroadcast(changed);
        Await.until(() -> true);
        assertTrue(airplane.getAirPlanModeSwitching());
        assertFalse(airplane.getAirPlanModeSwitching());

        // Once the receiver is disabled, a broadcast to the resumed activity must send nothing to
        // Unity.
        airplane.setAirPlaneModeRecieverEnable(false);
        controller.resume();
        activity.sendBroadcast(changed);
        Await.until(() -> true);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void asyncDownloadSavesEachFile() throws Exception {
        // A one-element array, so the handler lambda can read a flag the test flips later.
        boolean[] gone = {false};
        // Port 0 lets the system pick a free loopback port, which the URLs below read back from
        // getAddress.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // The body names the request path, so each saved file can be traced back to the URL it
            // came from.
            byte[] bytes = ("zip of " + exchange.getRequestURI().getPath()).getBytes();
            // Once gone is true, every path answers 404, though the body is still written.
            exchange.sendResponseHeaders(gone[0] ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        files.start();
        try {
            String stage1 = "http://127.0.0.1:" + files.getAddress().getPort() + "/stage1.zip";
            String stage2 = "http://127.0.0.1:" + files.getAddress().getPort() + "/stage2.zip";
            // twice: each file is named after its URL, so the second call saves over the first
            for (int call = 0; call < 2; call++) {
                // The request is a JSON object whose urlArray lists both URLs, and each finished
                // file is expected to produce one "hogehoge" message to NpThreadReciever's
                // _reciever.
                ThreadController.asyncDownload("{\"urlArray\":[\"" + stage1 + "\",\"" + stage2 + "\"]}", activity);
                assertEquals("hogehoge", Await.message("NpThreadReciever", "_reciever"));
                assertEquals("hogehoge", Await.message("NpThreadReciever", "_reciever"));
            }
            File dir = activity.getExternalFilesDir(null);
            // Two files after two rounds of two downloads shows that the second round overwrote
            // the first rather than adding new files.
            assertEquals(2, dir.listFiles((parent, name) -> name.endsWith(".zip")).length);
            // Each file is named after the URL string's hashCode plus ".zip". Since hashCode can
            // be negative, a name can begin with '-'.
            assertEquals("zip of /stage1.zip", new String(Files.readAllBytes(new File(dir, stage1.hashCode() + ".zip").toPath())));

            // stage2 is gone from the server now: the download is an error, and the saved file stays
            gone[0] = true;
            ThreadController.asyncDownload("{\"urlArray\":[\"" + stage2 + "\"]}", activity);
            // The failed download is detected from the errorResponse log line under the
            // ThreadController tag, since no Unity message is checked for it.
            Await.until(() -> ShadowLog.getLogsForTag("ThreadController").stream().anyMatch(item -> item.msg.equals("errorResponse")));
            // The stage2 file must still hold the body from the earlier run, so an error response
            // must leave the saved file untouched.
            assertEquals("zip of /stage2.zip", new String(Files.readAllBytes(new File(dir, stage2.hashCode() + ".zip").toPath())));
        } finally {
            // stop(0) shuts the server down without a grace period, and it runs even when an
            // assertion has failed.
            files.stop(0);
        }
    }
}
