/*
 * Connects a Unity game to Google Play Games for sign-in, saved-game load and save, and
 * achievement unlock, increment and display. Every outcome goes to Unity through
 * UnityPlayer.UnitySendMessage, sent to one fixed game object as a method name plus a string
 * argument. signedIn must run first, because it stores the activity and builds the GameHelper
 * whose API client every later call uses; the guarded calls check isSignedIn first. Snapshot work
 * runs in an AsyncTask started on the UI thread, blocks with await() in the background, passes
 * open results through processSnapshotOpenResult to settle conflicts, and reports from
 * onPostExecute.
 */
package jp.torrevia.neptune.plugin.googlegames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import jp.torrevia.neptune.constants.NpErrCodeConstant;
import jp.torrevia.neptune.helper.game.GameHelper;
import jp.torrevia.neptune.utils.NPCallable;

public class NpGoogleGames {

	/**
	 * Log tag shared by debugLog and the error logs, taken from the class's simple name.
	 */
	private final static String TAG = NpGoogleGames.class.getSimpleName();

    /** request code for snapshot selection */
    private static final int RC_SELECT_SNAPSHOT = 9002;

    /** request code for view achievements*/
    private static final int REQUEST_ACHIEVEMENTS = 8000;

    /**
     * debugLog reads this on every call, but GameHelper gets it only when signedIn builds the
     * helper, so a later change does not reach the helper's debug logging or error dialogs.
     */
    private boolean isDebug = false;

    /**
     * Default limit on conflict resolutions per snapshot open; setResolveRetryMax can replace it
     * at runtime.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;
    /**
     * Compared in processSnapshotOpenResult with a 1-based attempt count, so at least one resolve
     * is always made, even when this is zero or negative.
     */
    private int mResolveRetryMax = MAX_SNAPSHOT_RESOLVE_RETRIES;

    //  GameObjectの名前
    private static final String CALLBACK_GAMEOBJ_NAME = "Neptune.GameService.NpGameServiceSingleton";

    /**
     * Null until the UI-thread runnable in signedIn creates it; isSignedIn checks for null before
     * any guarded call touches the API client.
     */
    private GameHelper mGameHelper;
    /**
     * Set by signedIn and used later by metadataCheck and to post snapshot tasks to the UI thread,
     * so those calls depend on signedIn having run.
     */
    private Activity mActivity;
    /**
     * An eagerly created singleton. Helper, activity, debug flag and retry limit are shared by
     * every call; each load or save task keeps its own error code.
     */
    private static NpGoogleGames instance = new NpGoogleGames();

    /**
     * Private, so the eagerly created instance is the only one.
     */
    private NpGoogleGames() {}

    public static NpGoogleGames getInstance() {
    	return instance;
    }

    /**
     * Returns null until signedIn's UI-thread runnable has built the helper.
     */
    public GameHelper getmGameHelper() {
		return mGameHelper;
	}
    /************************************************************
	    Base methods
    *************************************************************/
    /** Enable Debug Log*/
    @NPCallable
    public void enableDebugLog(boolean debug) {
        isDebug = debug;
    }

    /** Set Snapshot Resolve Retry Max*/
    @NPCallable
    public void setResolveRetryMax(int resolveRetryMax) {
        // Logged before storing, so it shows up only if debug logging was enabled earlier.
        debugLog("resolveRetryMax = " + resolveRetryMax);
        // No range check is done; processSnapshotOpenResult shows how each value limits the
        // resolve attempts.
        mResolveRetryMax = resolveRetryMax;
    }

    /** Get Snapshot Resolve Retry Max*/
    @NPCallable
    public int getResolveRetryMax() {
        return mResolveRetryMax;
    }

    /************************************************************
        SignIn methods
    *************************************************************/
	@NPCallable
	public void signedIn(Activity aunity, final int clientsToUse) {
        debugLog("signedIn start.");
		// Stored before metadataCheck, which reads the package manager through this activity.
		mActivity = aunity;

        // Sign-in stops here unless the manifest metadata key useGamePlayService is present and
        // true; the failure goes to Unity with an empty error string.
        if(!metadataCheck()) {
            // 停止
            Log.e(TAG, "Metadata is not set to AndroidManifest.xml.");
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSignInFailed", "");
            return;
        }

		// A helper that is already signed in is reused and success is reported at once, without
		// starting a new sign-in.
		if(isSignedIn()) {
			UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSignInSucceeded", "");
		} else {

            // The helper is created and started on the UI thread, so signedIn returns before
            // sign-in ends and the outcome arrives later through the listener.
            mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Each call that reaches here replaces any earlier helper with a new one built
					// for clientsToUse.
					mGameHelper = new GameHelper(mActivity, clientsToUse);

                    mGameHelper.enableDebugLog(isDebug);
                    // Error dialogs appear only when debug mode was on at this moment.
                    mGameHelper.setShowErrorDialogs(isDebug);

					mGameHelper.setup(new GameHelper.GameHelperListener() {
						@Override
						public void onSignInFailed(String errCode) {
							// The helper's error code string is passed to Unity unchanged.
							UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSignInFailed", errCode);
						}

						@Override
						public void onSignInSucceeded() {
							UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSignInSucceeded", "");
						}
					});

					// Starts the sign-in; the listener registered just above receives its result.
					mGameHelper.beginUserInitiatedSignIn();
				}
			});
		}
	}

	/** サインイン済みか */
	@NPCallable
	public boolean isSignedIn() {
		// Stays false until signedIn's runnable has created the helper, so every guarded method
		// reports not signed in before then.
		return mGameHelper != null && mGameHelper.isSignedIn();
	}


	/** サインアウト */
	@NPCallable
	public void signOut() {
		// Does nothing when no helper was ever built, and sends no Unity message either way.
		if (mGameHelper != null) {
			mGameHelper.signOut();
		}
	}

    /************************************************************
        Saved Games methods
    *************************************************************/

    /** Savedゲームを読み込む */
    @NPCallable
    public void savedGamesLoad(final String snapshotName) {

        // Checked on the calling thread; on failure nothing is posted to the UI thread.
        if(!isSignedIn()) {
            debugLog("Not SignedIn Err!!");
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onLoadFailed", NpErrCodeConstant.ERR_NOT_SIGNED_IN);
            return;
        }
        // The AsyncTask is built and executed on the UI thread, so onPostExecute runs there while
        // doInBackground may block on await().
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Result convention: a non-null string, possibly empty, means success, and null
                // means failure with mNpErrcode holding the reason.
                AsyncTask<Void, Void, String> LoadTask = new AsyncTask<Void, Void, String>() {
                    // Each task has its own error code, so a load or save running at the same time
                    // cannot clear or overwrite it. doInBackground sets it and onPostExecute reads it.
                    private String mNpErrcode = "";

                    @Override
                    protected String doInBackground(Void... params) {
                        String retStr = null;

                        // Blocks this background thread until the open ends; the false argument
                        // asks the API not to create a missing snapshot.
                        Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGameHelper.getApiClient(), snapshotName, false).await();

                        // Conflicts are resolved here; any other status comes back unchanged, and
                        // null means a conflict remained after the allowed resolutions.
                        result = processSnapshotOpenResult(result, 0);

                        if(result == null) {
                            mNpErrcode = NpErrCodeConstant.ERR_NOT_CONFLICT_RESOLUTION;
                            return retStr;
                        }

                        int status= result.getStatus().getStatusCode();

                        if(result.getStatus().isSuccess()) {
                            // Unity側にも保存データを投げる.
                            try {
                                // Bytes are decoded with the platform default charset, the same
                                // one savedGamesUpdate encodes with.
                                byte[] readData = result.getSnapshot().getSnapshotContents().readFully();
                                retStr = new String(readData);

                            } catch (IOException e) {
                                // retStr stays null on a read failure, so onPostExecute reports
                                // the IO error code.
                                e.printStackTrace();
                                mNpErrcode = NpErrCodeConstant.ERR_IO_EXCEPTION;
                            } finally {
                                // Only read, so the opened snapshot is released unchanged.
                                Games.Snapshots.discardAndClose(mGameHelper.getApiClient(), result.getSnapshot());
                            }

                        } else {
                            // FAILED!!!
                            debugLog("savedGamesLoad : Snapshots.open Failed.");

                            // status取得
                            status = result.getStatus().getStatusCode();
                            // Known statuses map to plugin error constants, and any other status
                            // is sent as its decimal number, for example 7 becomes "7".
                            switch(status) {
                                case 15:
                                    mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_TIMEOUT;
                                    break;
                                // Not treated as an error: retStr becomes an empty string, so
                                // Unity receives onLoadSucceeded with empty data.
                                case 4000:
                                    // スナップショットができていない
                                    retStr = "";
                                    break;
                                case 4001:
                                    mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_CREATION_FAILED;
                                    break;
                                case 4002:
                                    mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_CONTENTS_UNAVAILABLE;
                                    break;
                                case 4003:
                                    mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_COMMIT_FAILED;
                                    break;
                                case 4005:
                                    mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_FOLDER_UNAVAILABLE;
                                    break;
                                default:
                                    mNpErrcode = String.valueOf(status);
                            }
                        }

                        return retStr;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // An empty string from status 4000 still counts as success here; only null
                        // is a failure.
                        if(result != null) {
                            // データ送信
                            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onLoadSucceeded", result);
                        } else {
                            // エラー通知
                            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onLoadFailed", mNpErrcode);
                        }
                    }
                };

                // Each call starts its own task, so overlapping loads and saves each report their
                // own result and error code.
                LoadTask.execute();
            }
        });
    }

    /** Saved Gamesを選択する。 */
    @Deprecated
    public void savedGamesSelect(Activity activity) {
        if(!isSignedIn()) {
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "", "");
            return;
        }

        final int MAX_SNAPSHOTS = 2;

        // Opens the platform's snapshot picker with add and delete allowed and at most
        // MAX_SNAPSHOTS entries, returning through startActivityForResult with RC_SELECT_SNAPSHOT.
        Intent intent = Games.Snapshots.getSelectSnapshotIntent(mGameHelper.getApiClient(),
                "Saved Games", true, true, MAX_SNAPSHOTS);

        activity.startActivityForResult(intent, RC_SELECT_SNAPSHOT);
    }

    /** Saved Gameを保存する */
    @NPCallable
    public void savedGamesUpdate(final String snapshotName, final String saveData) {

        // Same guard as the load, reported as onSaveFailed instead.
        if(!isSignedIn()) {
            debugLog("Not SignedIn Err!!");
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSaveFailed", NpErrCodeConstant.ERR_NOT_SIGNED_IN);
            return;
        }
        // Open the snapshot, creating if necessary
        // create mutlithread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Encoded with the platform default charset, matching the decoding in
                // savedGamesLoad.
                final byte[] data = saveData.getBytes();

                AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {
                    // This task's own error code, as in savedGamesLoad.
                    private String mNpErrcode = "";

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Stays false on every failure path; only a successful commit sets it
                        // true.
                        Boolean returnResult = false;

                        // The true argument lets the open create a missing snapshot; a 4000
                        // status, which has no case below, would reach default and be sent as
                        // "4000".
                        Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGameHelper.getApiClient(), snapshotName, true).await();

                        // Same conflict handling as the load; a null result becomes
                        // ERR_NOT_CONFLICT_RESOLUTION.
                        result = processSnapshotOpenResult(result, 0);

                        if(result == null) {
                            mNpErrcode = NpErrCodeConstant.ERR_NOT_CONFLICT_RESOLUTION;
                        } else {
                            if (result.getStatus().isSuccess()) {

                                Snapshot snapshot = result.getSnapshot();

                                    // Write the new data to the snapshot
                                snapshot.getSnapshotContents().writeBytes(data);

                                // No metadata change
                                SnapshotMetadataChange metadataChange = SnapshotMetadataChange.EMPTY_CHANGE;

                                // Only the contents change, since the metadata change is empty;
                                // commitAndClose also releases the snapshot, and await blocks this
                                // background thread.
                                Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(mGameHelper.getApiClient(),
                                        snapshot, metadataChange).await();

                                if (!commitResult.getStatus().isSuccess()) {
                                    debugLog("Failed to commit Snapshot.");
                                    // A failed commit is sent as the raw status number, without
                                    // the mapping used for open failures.
                                    mNpErrcode = String.valueOf(commitResult.getStatus().getStatusCode());
                                } else {
                                    returnResult = true;
                                }

                            } else {
                                // FAILED!!!
                                debugLog("Could not open Snapshot for update.");

                                // status取得
                                int status = result.getStatus().getStatusCode();
                                // Same table as the load, without the empty-data case.
                                switch(status) {
                                    case 15:
                                        mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_TIMEOUT;
                                        break;
                                    case 4001:
                                        mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_CREATION_FAILED;
                                        break;
                                    case 4002:
                                        mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_CONTENTS_UNAVAILABLE;
                                        break;
                                    case 4003:
                                        mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_COMMIT_FAILED;
                                        break;
                                    case 4005:
                                        mNpErrcode = NpErrCodeConstant.ERR_SNAPSHOT_FOLDER_UNAVAILABLE;
                                        break;
                                    default:
                                        mNpErrcode = String.valueOf(status);
                                }
                            }
                        }

                        return returnResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if(result) {
                            // データ送信
                            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSaveSucceeded", "");
                        } else {
                            // エラー通知
                            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSaveFailed", mNpErrcode);
                        }
                    }
                };
                updateTask.execute();
            }
        });
    }

    /************************************************************
        Achievements methods
    *************************************************************/

    @NPCallable
    public void unlockAchievements(String achivementId) {
        // Both the guard and every result branch answer with onUnlockFailed or onUnlockSucceeded.
        if(!isSignedIn()) {
            debugLog("Not SignedIn Err!!");
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onUnlockFailed", NpErrCodeConstant.ERR_NOT_SIGNED_IN);
            return;
        }

        debugLog("unlockAchievements : achievementId = " + achivementId);

        // unlockImmediate returns a pending result, so this method returns before the server
        // answers and onResult reports the outcome later.
        Games.Achievements.unlockImmediate(mGameHelper.getApiClient(), achivementId)
                .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult result) {

                        String message = "unlockAchievements StatusCode = " + result.getStatus().getStatusCode();
                        debugLog(message);
                        int status = result.getStatus().getStatusCode();
                        // Three statuses, 0, 5 and 3003, are reported as success; 3000 and 3001
                        // map to constants, and the rest are sent as their number.
                        switch (status) {
                            // 成功
                            case 0:
                            case 5:
                            case 3003:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onUnlockSucceeded", "");
                                break;

                            case 3000:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onUnlockFailed", NpErrCodeConstant.ERR_ACHIEVEMENT_UNLOCK_FAILURE);
                                break;

                            case 3001:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onUnlockFailed", NpErrCodeConstant.ERR_ACHIEVEMENT_UNKNOWN);
                                break;

                            default:
                                // message is reused for the status string, for example status 7
                                // sends "7".
                                message = String.valueOf(status);
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onUnlockFailed", message);
                        }
                    }
                });
    }

    @NPCallable
    public void incrementAchievements(String achievementId, int value) {
        if(!isSignedIn()) {
            debugLog("Not SignedIn Err!!");
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onIncrementFailed", NpErrCodeConstant.ERR_NOT_SIGNED_IN);
            return;
        }

        debugLog("incrementAchievements : achievementId = " + achievementId + ", value = " + value);

        // value goes straight to incrementImmediate, with no check for zero or a negative amount.
        Games.Achievements.incrementImmediate(mGameHelper.getApiClient(), achievementId, value)
                .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult result) {
                        String message = "incrementAchievements StatusCode = " + result.getStatus().getStatusCode();
                        debugLog(message);
                        int status = result.getStatus().getStatusCode();
                        // Same success set as unlock; 3001 and 3002 map to constants, and this
                        // switch has no 3000 case, so 3000 would be sent as "3000".
                        switch(status) {
                            // 成功
                            case 0:
                            case 5:
                            case 3003:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onIncrementSucceeded", "");
                                break;

                            case 3001:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onIncrementFailed", NpErrCodeConstant.ERR_ACHIEVEMENT_UNKNOWN);
                                break;

                            case 3002:
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onIncrementFailed", NpErrCodeConstant.ERR_ACHIEVEMENT_NOT_INCREMENTAL);
                                break;

                            default:
                                message = String.valueOf(status);
                                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onIncrementFailed", message);
                                break;
                        }
                    }
                });
    }

    @NPCallable
    public void showAchievements(Activity activity) {
        // Unlike the other guarded calls, no Unity message is sent when not signed in.
        if(!isSignedIn()) {
            debugLog("Not SignedIn Err!!");
            return;
        }
        debugLog("showAchievements");

        // This class sees the result only if onActivityResult below is called with it, under
        // REQUEST_ACHIEVEMENTS.
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Every other request code, RC_SELECT_SNAPSHOT included, passes through without any
        // action.
        if(REQUEST_ACHIEVEMENTS == reqCode) {
            debugLog("onActivityResult responseCode = " + resCode);
            // Reconnect required: disconnect and notify sign-out
            if (resCode == GameHelper.RESULT_RECONNECT_REQUIRED) {
                // Disconnects the helper's client and tells Unity to treat the player as signed
                // out.
                mGameHelper.getApiClient().disconnect();
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onSignOut", "");
            }
        }
    }

    /** メタ情報チェック */
    private boolean metadataCheck() {
        // Starts false, so a missing key or any exception below makes the check fail.
        boolean ret = false;
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives false; if metaData is null, the exception is caught below and
            // the result is also false.
            if(appInfo != null && appInfo.metaData.containsKey("useGamePlayService")) {
                // Bundle.getBoolean returns false when the key holds a value that is not a
                // boolean.
                ret = appInfo.metaData.getBoolean("useGamePlayService");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /** Resolve a snapshot */
    private Snapshots.OpenSnapshotResult processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {

        // 1-based count of resolve attempts, including the one made below.
        retryCount++;

        // Only status 4004, a conflict, is handled; any other result, success or failure, is
        // returned as it is.
        int status = result.getStatus().getStatusCode();

        debugLog("Save Result status: " + status);

        switch(status) {
            case 4004:
                // snapshot conflict
                debugLog("GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT");

                Snapshot snapshot = result.getSnapshot();
                Snapshot conflictSnapshot = result.getConflictingSnapshot();

                // Resolve between conflicts by selecting the newest of the conflicting snapshots
                Snapshot mResolvedSnapshot = snapshot;
                // The newest last-modified timestamp wins, for example 100 against 200 picks the
                // conflicting snapshot; on a tie the opened snapshot is kept.
                if (snapshot.getMetadata().getLastModifiedTimestamp() <
                        conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                    mResolvedSnapshot = conflictSnapshot;
                }

                // Blocks the caller's background thread, and the answer may be yet another
                // conflict.
                Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mGameHelper.getApiClient(),
                        result.getConflictId(), mResolvedSnapshot).await();

                // A resolve that no longer conflicts is kept even on the last allowed attempt.
                if (retryCount < mResolveRetryMax || resolveResult.getStatus().getStatusCode() != 4004) {

                    debugLog("ConflictRetry : retryCount = " + retryCount);
                    // Recursively attempt again
                    result = processSnapshotOpenResult(resolveResult, retryCount);
                } else {
                    debugLog("Could not resolve snapshot conflicts");
                    // Null makes both callers report ERR_NOT_CONFLICT_RESOLUTION.
                    result = null;
                }

                break;
        }

        return result;
    }

    /** Debug Log */
    private void debugLog(String message) {
        // Callers build message strings even when logging is off; only the Log.d call is skipped.
        if(isDebug) {
            Log.d(TAG, "#=#=# " + message);
        }
    }
}
