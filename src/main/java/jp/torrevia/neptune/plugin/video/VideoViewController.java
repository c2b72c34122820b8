/*
 * Shows a full-screen video over the activity's content, with an optional skip button in the
 * bottom-right corner, and reports the end of playback to Unity. play builds the view tree once,
 * points the VideoView at a local file or a network URI, and installs the listeners. Completion,
 * skip, error and the early checks all lead to stop, which removes the views, sends "true" or
 * "false" to the Unity object "_movieReceiver" and clears the VideoView so the next play builds
 * fresh views. While a video is showing, play only updates the stored settings.
 */
package jp.torrevia.neptune.plugin.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.torrevia.neptune.utils.NPResource;

public class VideoViewController {
	
	private static String TAG = VideoViewController.class.getSimpleName();

	/** VideoView終了時のリスナインターフェース */
	public interface VideoViewEndListener {
	    /** VideoView終了時に呼び出し */
	    void videoViewEnd();
	}

	/** 親Activity. 再生終了時にViewを破棄 */
	private Activity mActivity = null;

	/** VideoView配置用のレイアウト親 */
	private FrameLayout mVideoViewParent = null;

	/** 動画再生インスタンス */
	private VideoView mVideoView = null;

	/** 再生ファイルのパス */
	private String mFilePath = null;

	/** VideoViewの終了条件 true:タッチで終了 , false:再生終了のみ */
	private boolean mIsTouchFinish = false;

	/** 音声アリナシ true:あり , false:なし */
	private boolean mIsSoundEnable = false;

	// --------------------------------------
	// オプション設定用
	private Context mContext = null;
	private ImageButton mSkipBtn = null;
	private FrameLayout btnFrame = null;
	// --------------------------------------
	// オプション設定用
	private boolean mIsFinishMovie = false;

	/**
	 * 指定のVideoファイルを動画再生
	 * 動画終了毎にVideoViewは破棄
	 *
	 * @param playPath 再生ファイルのパス
	 * @param isFinishButton 終了方法 true:タッチで終了 / false:再生終了のみ
	 * @param isSoundEnable 音声の有無 true:音声あり / false:音声なし
	 * @param isStreaming true:URIからストリーミング再生 / false:ローカルファイルを再生
	 * @param activity 親Activity
	 * @param content スキップボタン生成用のContext
	 */
	public void play(String playPath, boolean isFinishButton,boolean isSoundEnable,boolean isStreaming ,final Activity activity, Context content) {

		// Stored before any early exit because stop, through removeView, looks up the root layout
		// via this activity.
		mActivity = activity;

		mFilePath = playPath;
		mIsTouchFinish = isFinishButton;
		mIsSoundEnable = isSoundEnable;
		mContext = content;
		// Cleared on every request and set only by stop after it releases a VideoView.
		mIsFinishMovie = false;
		// Only local paths are checked up front; a missing file ends the request at once with
		// "false", without building any views.
		if(isStreaming == false) {
			File movie = new File(mFilePath);
			if (movie.exists() == false) {
				this.stop(false);
				return;
			}
		}

		// Views are built only when no VideoView exists; stop sets it to null, so each finished
		// video leaves the next play to rebuild everything.
		if(mVideoView == null) {
			// フレームレイアウトに動画再生アクティビティを配置する
			mVideoViewParent = new FrameLayout(mActivity.getApplicationContext());
			mVideoViewParent.setBackgroundColor(Color.BLACK);
			mVideoViewParent.setClickable(true); //ビューがイベントをキャッチ

			// VideoViewを生成する
			mVideoView = new VideoView(mActivity.getApplicationContext());
			mVideoView.setClickable(true);
			// Keeps the video surface drawn above the rest of the window content.
			mVideoView.setZOrderOnTop(true);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			//画面サイズ
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;

			//SkipButton
			Bitmap bmp = null;
			// スキップボタンのサイズと位置を決定する
			int h = screenHeight;
			int messageMarginBottom = 0;
			int btnWidth = 0;
			int btnHeight = 0;
			int mMargin = 10;

			// With a skip button, the video area is shortened and lifted by the bitmap height plus
			// the margin; for example, a 1080-pixel-high screen and an 80-pixel bitmap give h =
			// 1080 - 80 - 10 = 990 and a bottom margin of 90.
			if (isFinishButton) {
				Resources res = mActivity.getResources();
				bmp = BitmapFactory
						.decodeResource(res, NPResource.getResourceId("skip","drawable"));

				// スキップボタン画像の幅を取得
				btnWidth = bmp.getWidth();
				// スキップボタン画像の高さを取得
				btnHeight = bmp.getHeight();

				h = screenHeight - btnHeight - mMargin;
				messageMarginBottom = btnHeight + mMargin;
			}

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, h);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 0, 0, messageMarginBottom);
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			mVideoViewParent.addView(mVideoView, lp);
			// Added on top of the existing content instead of replacing it; removeView later
			// detaches it from android.R.id.content.
			mActivity.addContentView(mVideoViewParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			// 再生する動画ファイルの参照先を設定する
			if(isStreaming==true) {
				Log.i(TAG,"setVideoURI start");
				ConnectivityManager conMan = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				Log.i(TAG,"conMan :" + conMan);
				NetworkInfo nInfo = conMan.getActiveNetworkInfo();
				Log.i(TAG,"nInfo :" + nInfo);
				// Streaming needs a connected active network; without one, stop removes the views
				// that were just added and reports "false".
				if (nInfo != null && nInfo.isConnected()) {
					Log.i(TAG,"network Success");
					mVideoView.setVideoURI(Uri.parse(mFilePath));
				}
				else{
					Log.i(TAG,"network Failed");
					this.stop(false);
					return;
				}
			}
			else{
				mVideoView.setVideoPath(mFilePath);
			}

			// 終了タイミングの判定を設定する
			if (mIsTouchFinish) {

				// Without a context of its own the button is made with the activity.
				mSkipBtn = new ImageButton(mContext != null ? mContext : mActivity);

				mSkipBtn.setImageBitmap(bmp);
				mSkipBtn.setBackgroundDrawable(null);

				mSkipBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						stop(true);
					}
				});

				btnFrame = new FrameLayout(mActivity.getApplicationContext());

				// The margins put the button in the bottom-right corner; for a 1920x1080 screen
				// and an 80x80 bitmap, left is 1920 - 10 - 80 = 1830 and top is 1080 - 10 - 80 =
				// 990.
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(btnWidth, btnHeight);
				// setMargins( left, top , right , bottom )
				param.setMargins(screenWidth - mMargin - btnWidth, screenHeight - mMargin - btnHeight, mMargin, mMargin);
				param.gravity = Gravity.NO_GRAVITY;

				btnFrame.addView(mSkipBtn);
				
				// Added as its own content view after the video parent, so it sits above it, and
				// removeView has to detach it separately.
				mActivity.addContentView(btnFrame, param);
			}

			// 再生終了するタイミングの処理を設定する
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// A natural end reports "true", the same as a tap on the skip button.
					stop(true);
				}
			});

			// A file or stream that cannot be played ends the video and reports "false".
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					stop(false);
					// Returning true marks the error as handled, so the player does not also call
					// the completion listener.
					return true;
				}
			});

			// 動画ファイル読み込みが完了するタイミングの処理を設定する
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The null check skips starting when stop has already run before preparation
					// finished.
					if (mVideoView != null) {
						if (!mIsSoundEnable) {
							// The MediaPlayer is only reachable in this callback, so muting is
							// applied on each preparation.
							mp.setVolume(0, 0);
						}
						try {
							// ファイル先頭にシークし、動画再生を開始する
							mVideoView.seekTo(0);
							mVideoView.start();
						} catch (Exception e) {
							
						}
					}
				}
			});
		}
	}
	
	/**
	 * Views are removed and Unity is notified first; then the VideoView is stopped and dropped so
	 * the next play rebuilds; value is sent as the text "true" or "false".
	 */
	public void stop(boolean value){
		this.removeView();
		UnityPlayer.UnitySendMessage("_movieReceiver", "receiver", String.valueOf(value));

		if (mVideoView != null) {
            try {
            	mVideoView.stopPlayback();
            } catch (Exception e) {
            	mVideoView = null;
            } finally {
            	// Clearing in finally covers both the normal and the failed stopPlayback paths.
            	mVideoView = null;
            }
            
            // Set only when a VideoView was actually released.
            mIsFinishMovie = true;
        } 			
	}

	/**
	 * 指定のミリ秒スリープさせる
	 *
	 * @param msec
	 */
	public synchronized void sleep(long msec) {
		// Waits on this object's monitor, so it returns after msec milliseconds or on a notify,
		// and an interrupt just ends the wait early.
		try {
			wait(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Detaches the video parent and, if present, the skip-button frame from the activity's content
	 * layout, then drops the layout, activity and context references; mActivity must still be set
	 * when this runs.
	 */
	public void removeView(){
		  //レイヤーの削除処理
	    FrameLayout rootFrameLayout = (FrameLayout)mActivity.findViewById(android.R.id.content);
	    rootFrameLayout.removeView(mVideoViewParent);

	    mVideoViewParent = null;

	    mActivity = null;
	    mContext = null;

	    // The button exists when the play that built the views asked for it.
	    if (btnFrame != null) {
	        rootFrameLayout.removeView(btnFrame);
	        mSkipBtn = null;
	        btnFrame = null;
	    }
	}

}
