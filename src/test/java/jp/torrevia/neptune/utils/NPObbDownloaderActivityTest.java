/*
 * Checks NPObbDownloaderActivity. setUp starts it from MainActivity's intent and expects one
 * DownloadManager request, and complete() plays DownloadManager's end of the job. The tests follow
 * three outcomes: the file is moved into Android/obb/twsonet.es and Unity hears "success"; a
 * failed move shows an AlertDialog; a failed download shows a dialog whose positive button
 * enqueues a new request. The activity's progress thread polls in the background, so tearDown
 * finishes the activity and waits for that thread to stop before the next test.
 */
package jp.torrevia.neptune.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NPObbDownloaderActivityTest {
    private NPObbDownloaderActivity downloader;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going through startActivity yields the intent the game itself builds, and the downloader
        // is then created from that intent.
        game.startActivity(new Intent(game, NPObbDownloaderActivity.class));
        Intent started = shadowOf(game).getNextStartedActivity();
        downloader = Robolectric.buildActivity(NPObbDownloaderActivity.class, started).setup().get();
        downloads = shadowOf((DownloadManager) downloader.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
    }

    @After
    public void tearDown() {
        downloader.finish();
        // Without this wait, a poller still running could outlive the test and overlap the next
        // one.
        Await.until(() -> !polling());
    }

    /** Whether the progress thread is still polling DownloadManager. */
    private static boolean polling() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // Nested and anonymous classes are named "Outer$...", so any stack frame inside
                // one of them counts as polling.
                if (frame.getClassName().startsWith(NPObbDownloaderActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Finishes the download as DownloadManager does: sets its status and broadcasts its completion. */
    private void complete(int status) throws Exception {
        long id = downloader.getDownloadId();
        shadowOf(downloads.getRequest(id)).setStatus(status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The downloaded file goes in the app's external Downloads folder under the name
            // dummy.obb; three bytes give the move something to move.
            File file = new File(downloader.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dummy.obb");
            Files.write(file.toPath(), new byte[] {1, 2, 3});
        }
        // The broadcast carries the id read from the activity, which ties the completion to its
        // own request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void completedDownloadIsMovedToTheObbFolder() throws Exception {
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("success", Await.message("NpOBBDownloadReceiver", "ReceiverSuccess"));
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/twsonet.es/dummy.obb");
        assertTrue(obb.isFile());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void failedMoveIsAnError() throws Exception {
        // A directory already sitting at the target path makes the move fail. An error dialog then
        // appears, the activity stays open and Unity gets nothing.
        new File(Environment.getExternalStorageDirectory(), "Android/obb/twsonet.es/dummy.obb").mkdirs();
        complete(DownloadManager.STATUS_SUCCESSFUL);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(downloader.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        // the size is not known yet (0), and the progress thread goes on polling
        Thread.sleep(200);
        assertTrue(polling());
        complete(DownloadManager.STATUS_FAILED);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The poller stops once the failure is shown, before the retry starts a new request.
        Await.until(() -> !polling());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> downloads.getRequestCount() == 2);
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
