/*
 * Exposes static @NPCallable entry points that all forward to one shared PushMessagerController.
 * Calls that change state (init, sending or cancelling local messages, sign-up and server posts)
 * are posted to the given activity's UI thread and return at once, so their effects are not yet
 * visible when the call returns. The getters read the controller directly on the caller's thread,
 * so a getter called right after init may still see the state from before it.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;

public class NPPushMessager {

	/**
	 * A single controller created at class load is shared by every caller. Because the field is
	 * public and not final, code outside this class can replace it.
	 */
	public static PushMessagerController mPushMessagerController = new PushMessagerController();

	@NPCallable 
	public static void init(final String mServerUrl,final String mSenderId,final String mActivityId,final String mVerCheckParam,final Activity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.init(mServerUrl, mSenderId, mActivityId, mVerCheckParam, mActivity);
			}
		});
	}

	@NPCallable 
	public static void sendLocalMessage(String msg, int second, Activity mActicity) {
		// Delegates with request code 0 to the overload below, which passes it to the controller
		// unchanged.
		sendLocalMessage(0, msg, second, mActicity);
	}

	@NPCallable 
	public static void sendLocalMessageRequestCode(final int requestCode,final int pushReqId,final String msg,final int second, final Activity mActicity){
		mActicity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The controller's third argument is always 0 from this entry point.
				mPushMessagerController.sendLocalMessageRequestCode(requestCode, pushReqId,0, msg, second, mActicity);
			}
		});
	}

	@NPCallable 
	public static void sendLocalMessage(final int requestCode,final String msg, final int second, final Activity mActicity) {
		mActicity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.sendLocalMessage(requestCode, msg, second, mActicity);
			}
		});
	}

	@NPCallable
	public static void signUpPushNotification(Activity mActicity) {
		mActicity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.signUpPushNotification();
			}
		});

	}

	@NPCallable
	public static void cancelAllNotification(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.cancelAllNotification(activity);
			}
		});
	}
	@NPCallable
	public static void cancelNotification(final Activity activity, final int requestCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.cancelNotification(requestCode, activity);
			}
		});
	}
	@NPCallable
	public static String getRegisterNotification(Activity activity) {
		// Unlike the posted calls above, this runs on the caller's thread and returns the
		// controller's value directly.
		return mPushMessagerController.getRegisterNotification(activity);
	}
	@NPCallable
	public static void postServerRequest(final String notificationId,Activity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.postServerRequest(notificationId);
			}
		});
	}
	@NPCallable
	public static boolean getIsOauthFinished() {
		return mPushMessagerController.getIsOauthFinished();
	}
	@NPCallable
	public static String getOauthInfo() {
		return mPushMessagerController.getOauthInfo();
	}
	@NPCallable
	public static boolean getIsFinishSendServer() {
		return mPushMessagerController.getIsFinishSendServer();
	}
	@NPCallable
	public static boolean getIsSendServerSuccess() {
		return mPushMessagerController.getIsSendServerSuccess();
	}
	@NPCallable
	public static boolean isError() {
		return mPushMessagerController.isError();
	}
}
