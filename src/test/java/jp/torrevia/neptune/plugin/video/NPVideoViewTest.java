/*
 * Drives NPVideoView.playVideo inside a Robolectric MainActivity and plays the player's part by
 * hand. Each test fetches the VideoView or the skip ImageButton from the content view, then fires
 * the ShadowVideoView listeners or clicks the button. It then reads what Unity receives as the
 * "_movieReceiver receiver" message: "true" for a finished or skipped video and "false" for
 * errors. The play helper runs the main looper once after each call, so the views the plugin adds
 * exist before they are looked up.
 */
package jp.torrevia.neptune.plugin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NPVideoViewTest {
    private MainActivity activity;
    private String movie;

    @Before
    public void setUp() throws Exception {
        // Messages sit in a shared static list; clearing it keeps an earlier test's "true" or
        // "false" from being read here.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(activity.getFilesDir(), "opening.mp4");
        // Four bytes are enough because the file only has to exist: prepare, completion and error
        // are fired by the test, not by decoding.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        movie = file.getPath();
    }

    private VideoView play(String path, boolean skipButton, boolean streaming) {
        NPVideoView.playVideo(path, skipButton, false, streaming, activity, activity);
        // The condition is true at once, so this only drains the main looper a single time.
        Await.until(() -> true);
        return Await.find(activity.findViewById(android.R.id.content), VideoView.class);
    }

    @Test
    public void videoPlaysWhenPreparedAndReportsItsEnd() {
        VideoView video = play(movie, false, false);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(movie, shadow.getVideoPath());
        MediaPlayer player = new MediaPlayer();
        // Calling onPrepared by hand is what starts playback; the START state asserted next shows
        // that the plugin starts the video from this listener.
        shadow.getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(player);
        assertEquals("true", Await.message("_movieReceiver", "receiver"));
        assertNull(Await.find(activity.findViewById(android.R.id.content), VideoView.class));

        // a file that cannot be decoded ends the video with "false"
        shadowOf(play(movie, false, false)).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("false", Await.message("_movieReceiver", "receiver"));
        assertNull(Await.find(activity.findViewById(android.R.id.content), VideoView.class));
    }

    @Test
    public void skipButtonEndsTheVideo() {
        play(movie, true, false);
        // a play call while the video is on does not take the button's removal away
        play(movie, false, false);
        ImageButton skip = Await.find(activity.findViewById(android.R.id.content), ImageButton.class);
        assertNotNull(skip);
        skip.performClick();
        assertEquals("true", Await.message("_movieReceiver", "receiver"));
        assertNull(Await.find(activity.findViewById(android.R.id.content), ImageButton.class));

        // without a context of its own the button is made with the activity
        NPVideoView.playVideo(movie, true, false, false, activity, null);
        Await.until(() -> true);
        Await.find(activity.findViewById(android.R.id.content), ImageButton.class).performClick();
        assertEquals("true", Await.message("_movieReceiver", "receiver"));
    }

    @Test
    public void missingFileOrNoNetworkReportsFalse() {
        play(movie + ".missing", false, false);
        assertEquals("false", Await.message("_movieReceiver", "receiver"));
        // With no active network, a streaming URL is refused with "false" and no VideoView stays
        // in the layout.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play("http://127.0.0.1/stream.m3u8", false, true);
        assertEquals("false", Await.message("_movieReceiver", "receiver"));
        assertNull(Await.find(activity.findViewById(android.R.id.content), VideoView.class));
    }
}
