/*
 * Static entry for video playback: it moves each play request onto the activity's UI thread and
 * hands it to one shared controller, so every call drives the same player state.
 */
package jp.torrevia.neptune.plugin.video;

import android.app.Activity;
import android.content.Context;

import jp.torrevia.neptune.utils.NPCallable;

public class NPVideoView {

	public static VideoViewController mVideoViewController = new VideoViewController();

	@NPCallable
	public static void playVideo(final String playPath, final boolean isFinishButton, final boolean isSoundEnable, final boolean isStreaming, final Activity mActivity, final Context mContent) {

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mVideoViewController.play(playPath, isFinishButton, isSoundEnable, isStreaming, mActivity, mContent);
			}
		});
	}
}
