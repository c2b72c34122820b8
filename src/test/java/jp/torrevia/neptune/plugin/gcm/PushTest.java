/*
 * Robolectric tests for the push plugin. Remote pushes go through the broadcast receiver and are
 * then run by hand in GCMIntentService. Registration and token posting are checked against a
 * GameServer, and local messages against the shadow AlarmManager. The tests show that whether the
 * activity is resumed or paused, together with whether a push carries p1, decides if a push goes
 * to Unity or becomes a notification. awaitNotification waits for the notification posted under a
 * given id, so the checks can follow asynchronous posting.
 */
package jp.torrevia.neptune.plugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The application context, which is used for broadcasts and system services that should not
     * depend on the activity.
     */
    private Context app;

    @Before
    public void setUp() {
        // UnityPlayer.messages is static, so it is cleared to keep the emptiness check in the
        // background test free of earlier messages.
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Delivers a push as Android does: to GCMBroadcastReceiver, which starts GCMIntentService. */
    private void push(Bundle extras) {
        // The extras of this broadcast carry the whole push payload built by message().
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        app.sendBroadcast(received);
        // Waits until the receiver has started a service, then takes that service off the queue so
        // the next push finds its own.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Checks that the receiver targeted GCMIntentService before the test runs it.
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the captured
        // intent and given one start command, with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    /**
     * Polls the shadow NotificationManager until a notification with this id exists. The tests
     * pass a push's reqId, or the second argument of sendLocalMessageRequestCode.
     */
    private Notification awaitNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Await.until(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Builds the push extras: reqId, the text under key2, and, when p1 is given, p1 plus a fixed
     * p2 of "b". A null p1 leaves both out, and the tests use that for a push that becomes a
     * notification even in the foreground.
     */
    private static Bundle message(String reqId, String text, String p1) {
        Bundle extras = new Bundle();
        extras.putString("reqId", reqId);
        extras.putString("key2", text);
        if (p1 != null) {
            extras.putString("p1", p1);
            extras.putString("p2", "b");
        }
        return extras;
    }

    @Test
    public void signUpRegistersAndPostsTheToken() throws Exception {
        GameServer server = new GameServer();
        try {
            // init gets the server's /push URL and the "act1" key that the test later looks up in
            // the oauth info.
            NPPushMessager.init(server.url("/push"), "sender1", "act1", "&v=2", activity);
            NPPushMessager.signUpPushNotification(activity);
            Await.until(NPPushMessager::getIsOauthFinished);
            assertFalse(NPPushMessager.isError());
            String info = NPPushMessager.getOauthInfo();
            // The JSON is cut out between the "activityList=" prefix and a four-character tail,
            // the same length as the "&v=2" given to init. Inside it, act1's entry holds the
            // device token.
            JSONObject device = new JSONObject(info.substring("activityList=".length(), info.length() - 4)).getJSONObject("act1");
            assertTrue(device.getString("deviceToken").startsWith("APA91"));

            // The argument to postServerRequest is expected to arrive as the authorization header
            // of the first POST the server records.
            NPPushMessager.postServerRequest("notification-1", activity);
            Await.until(NPPushMessager::getIsFinishSendServer);
            assertTrue(NPPushMessager.getIsSendServerSuccess());
            assertEquals("notification-1", server.posts.get(0).headers.get("authorization"));

            // With the server's venus status set to 2, signing up again and posting must end with
            // getIsSendServerSuccess false.
            server.setVenusStatus(2);
            NPPushMessager.signUpPushNotification(activity);
            NPPushMessager.postServerRequest("notification-1", activity);
            Await.until(NPPushMessager::getIsFinishSendServer);
            assertFalse(NPPushMessager.getIsSendServerSuccess());
        } finally {
            server.stop();
        }
    }

    @Test
    public void foregroundPushGoesToUnity() throws Exception {
        // A push with p1 to the resumed activity goes to Unity with an empty OnMessage argument.
        // Its fields are kept in NpPushData, where the key2 text appears as "message" next to p1
        // and p2.
        push(message("5", "hello", "a"));
        assertEquals("", Await.message(activity.getOnMessageObjName(), "OnMessage"));
        assertTrue(NpPushData.getInstance().isPushAction());
        JSONObject json = new JSONObject(NpPushData.getInstance().getParamJson());
        assertEquals("hello", json.getString("message"));
        assertEquals("a", json.getString("p1"));
        assertEquals("b", json.getString("p2"));
    }

    @Test
    public void backgroundPushAndPushWithoutP1PostNotifications() {
        // Without p1, a push is posted as a notification under its reqId even while the activity
        // is in front.
        push(message("6", "no p1 while in front", null));
        assertEquals("no p1 while in front", awaitNotification(6).extras.getString(Notification.EXTRA_TEXT));

        // After pause, a push with p1 also becomes a notification titled "Neptune" that opens
        // MainActivity, and nothing is sent to Unity.
        controller.pause();
        push(message("7", "come back", "a"));
        Notification notification = awaitNotification(7);
        assertEquals("Neptune", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(UnityPlayer.messages.isEmpty());
        // each notification opens the game with its own message
        assertEquals("no p1 while in front", shadowOf(awaitNotification(6).contentIntent).getSavedIntent().getStringExtra("key2"));
    }

    @Test
    public void pushWithImageCarriesTheBigPicture() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/icon.png", exchange -> {
            // Serves the app icon from the source tree, so the big picture is built from a real
            // image.
            byte[] bytes = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        images.start();
        try {
            // The activity is paused so that the push becomes a notification, and p3 carries the
            // image URL.
            controller.pause();
            Bundle extras = message("8", "picture", "a");
            extras.putString("p3", "http://127.0.0.1:" + images.getAddress().getPort() + "/icon.png");
            push(extras);
            // A non-null EXTRA_PICTURE shows that the image fetched from p3 was attached to
            // notification 8.
            assertNotNull(awaitNotification(8).extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void pushDialogOpensTheGameOrCloses() {
        // PushDialogActivity shows its key2 extra as the dialog message.
        Intent intent = new Intent(app, PushDialogActivity.class).putExtra("key2", "event started");
        PushDialogActivity dialogActivity = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("event started", shadowOf(dialog).getMessage());
        // The positive button starts MainActivity and finishes the dialog activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(dialogActivity.isFinishing());

        // A second activity is built from the same intent to test the negative button, which
        // closes the dialog and finishes without needing a choice.
        dialogActivity = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Await.until(() -> true);
        assertFalse(dialog.isShowing());
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void localMessagesAreScheduledFiredAndCancelled() {
        // Every check on local messages reads the plugin's extras from the saved intent behind
        // each scheduled alarm's PendingIntent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NPPushMessager.sendLocalMessage("once", 60, activity);
        Await.until(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm once = alarms.peekNextScheduledAlarm();
        // A one-off message is scheduled without repetition, so its interval is 0.
        assertEquals(0, once.interval);
        NPPushMessager.sendLocalMessage(4, "daily", 60, activity);
        Await.until(() -> alarms.getScheduledAlarms().size() == 2);
        // Summing both intervals avoids depending on list order: 0 for the one-off alarm plus
        // INTERVAL_DAY for the repeating one.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval + alarms.getScheduledAlarms().get(1).interval);

        NPPushMessager.sendLocalMessageRequestCode(7, 70, "stamina full", 600, activity);
        NPPushMessager.sendLocalMessageRequestCode(8, 80, "event", 600, activity);
        // getRegisterNotification lists the registered request codes joined by commas, so two
        // parts means that both 7 and 8 are recorded.
        Await.until(() -> NPPushMessager.getRegisterNotification(activity).split(",").length == 2);

        // the alarm for request code 7 fires
        Intent fired = null;
        // Picks the alarm whose intent has id "7", which is the intent the receiver would get when
        // that alarm fires.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if ("7".equals(saved.getStringExtra("id"))) {
                fired = saved;
            }
        }
        // Calling the receiver directly with that intent posts the notification under 70 and
        // removes code 7 from the registered list, which leaves "8".
        new LocalPushReceiver().onReceive(app, fired);
        assertEquals("stamina full", awaitNotification(70).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("8", NPPushMessager.getRegisterNotification(activity));

        // cancelNotification removes one code, and cancelAllNotification removes every code,
        // including the 9 that was just added.
        NPPushMessager.cancelNotification(activity, 8);
        Await.until(() -> NPPushMessager.getRegisterNotification(activity).isEmpty());
        NPPushMessager.sendLocalMessageRequestCode(9, 90, "later", 600, activity);
        NPPushMessager.cancelAllNotification(activity);
        Await.until(() -> NPPushMessager.getRegisterNotification(activity).isEmpty());
        // Every alarm still scheduled must be code 7's, so cancelling removed the one-off, the
        // daily and the 8 and 9 alarms, while the already fired 7 stays.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.operation != once.operation);
            assertEquals("7", shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
        }

        // more one-off messages than there are request codes: each alarm keeps its own text
        for (int i = 0; i < 11; i++) {
            NPPushMessager.sendLocalMessage("push " + i, 60, activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        Set<String> texts = new HashSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            texts.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));
        }
        // 12 distinct texts are the 11 new messages plus "stamina full" from code 7's alarm, so no
        // new one-off alarm replaced another.
        assertEquals(12, texts.size());
    }
}
