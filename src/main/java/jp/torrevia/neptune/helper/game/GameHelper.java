/*
 * Wraps a GoogleApiClient for sign-in. setup builds the client and registers callbacks,
 * beginUserInitiatedSignIn starts the connection, and a successful connection reports
 * onSignInSucceeded to the listener. When sign-in needs the user, the result comes back through
 * onActivityResult, which either reconnects or maps the result code to an error code, optionally
 * shows a dialog and reports onSignInFailed. setup must be called before beginUserInitiatedSignIn,
 * which uses the client without a null check.
 */
package jp.torrevia.neptune.helper.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.constants.NpErrCodeConstant;

/**
 * Google Play Games のサインイン管理ヘルパー。
 * ユーザーの解決が必要なサインインは RC_RESOLVE の onActivityResult で戻ってくる。
 */
public class GameHelper {

	private static final String TAG = GameHelper.class.getSimpleName();

	/** サインイン解決画面の requestCode */
	public static final int RC_RESOLVE = NeptuneConstants.RC_GOOLE_PLAY_SERVICE;

	/* 解決画面から返る結果コード */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	public static final int RESULT_SIGN_IN_FAILED = 10002;
	public static final int RESULT_LICENSE_FAILED = 10003;
	public static final int RESULT_APP_MISCONFIGURED = 10004;

	public interface GameHelperListener {
		void onSignInFailed(String errCode);

		void onSignInSucceeded();
	}

	private final Activity mActivity;
	/** 利用するクライアント (Unity から指定されるビットフラグ) */
	private final int mRequestedClients;
	private GoogleApiClient mGoogleApiClient;
	private GameHelperListener mListener;
	private boolean mDebugLog = false;
	private boolean mShowErrorDialogs = true;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setShowErrorDialogs(boolean show) {
		mShowErrorDialogs = show;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		debugLog("setup: clients " + mRequestedClients);
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						debugLog("onConnected");
						mListener.onSignInSucceeded();
					}

					@Override
					public void onConnectionSuspended(int cause) {
						debugLog("onConnectionSuspended: " + cause);
						// A suspended connection is reconnected right away with no listener call,
						// so the listener hears onSignInSucceeded again only once the connection
						// comes back.
						mGoogleApiClient.connect();
					}
				}).build();
	}

	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		mGoogleApiClient.connect();
	}

	public boolean isSignedIn() {
		// Returns false before setup as well as when disconnected, so callers need not check for
		// setup first.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public void signOut() {
		if (isSignedIn()) {
			mGoogleApiClient.disconnect();
		}
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * サインイン解決画面の結果。成功・再接続要求なら接続し直し、それ以外はエラーコードで失敗を通知する。
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results for other request codes belong to other handlers, and without setup there is no
		// client to reconnect, so both cases are ignored.
		if (requestCode != RC_RESOLVE || mGoogleApiClient == null) {
			return;
		}
		debugLog("onActivityResult: responseCode " + responseCode);
		// RESULT_OK and RESULT_RECONNECT_REQUIRED both retry the connection, whose success then
		// arrives through onConnected. For example, response 10001 reconnects, while 10002
		// (RESULT_SIGN_IN_FAILED) falls to the last branch and reports the generic sign-in failure
		// code.
		if (responseCode == Activity.RESULT_OK || responseCode == RESULT_RECONNECT_REQUIRED) {
			mGoogleApiClient.connect();
		} else if (responseCode == Activity.RESULT_CANCELED) {
			signInFailed(NpErrCodeConstant.ERR_GOOGLE_PLAY_GAME_SERVICES_CANCEL);
		} else if (responseCode == RESULT_LICENSE_FAILED) {
			signInFailed(NpErrCodeConstant.ERR_GOOGLE_PLAY_GAME_SERVICES_LICENSE_FAILED);
		} else if (responseCode == RESULT_APP_MISCONFIGURED) {
			signInFailed(NpErrCodeConstant.ERR_GOOGLE_PLAY_GAME_SERVICES_APP_MISCONFIGURED);
		} else {
			signInFailed(NpErrCodeConstant.ERR_GOOGLE_PLAY_GAME_SIGN_IN_FAILED);
		}
	}

	private void signInFailed(String errCode) {
		// The dialog is shown before the listener call and does not wait for the user. With
		// mShowErrorDialogs false, only the listener is told.
		if (mShowErrorDialogs) {
			new AlertDialog.Builder(mActivity).setMessage("Sign-in failed (" + errCode + ")")
					.setNeutralButton(android.R.string.ok, null).create().show();
		}
		mListener.onSignInFailed(errCode);
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
