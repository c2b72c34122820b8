/*
 * Downloads an obb file with the system DownloadManager, shows its progress, moves it into the
 * app's obb folder and then tells Unity. onCreate removes any download whose id an earlier run
 * saved in preferences, deletes old copies of the file, enqueues a new request and saves its id. A
 * background thread polls that download's row every 100 ms to drive a horizontal progress dialog.
 * A broadcast receiver, registered only between onResume and onPause, handles the completion
 * broadcast: it moves the file from the app's Downloads folder to Android/obb/<package>/ and sends
 * a success message to Unity before finishing. The enqueue, the receiver and the polling thread
 * share mDownloadId. Any failure shows a dialog whose OK button starts the whole download again.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import jp.torrevia.neptune.constants.NeptuneConstants;

import org.apache.commons.io.FileUtils;

public class NPObbDownloaderActivity extends Activity {

    //ログ出力用TAG
    private static final String TAG = NPObbDownloaderActivity.class.getSimpleName();


    //android標準のダウンロードサービス
    private DownloadManager manager;

    //ダウンロードID（ダウンロードキューに登録された順に割り振り）
    private long mDownloadId = 0;

    //ダウンロードの進捗をユーザーに見せるためのインゲームダイアログ
    private ProgressDialog mProgressDialog;

    //ダウンロードが失敗した時に選択するアクション
    private AlertDialog.Builder mAlertDialog;

    //レシーバ
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        // Runs on every ACTION_DOWNLOAD_COMPLETE broadcast the filter lets through. The
        // broadcast's own download id is not read; the row is looked up by mDownloadId, the id of
        // the latest enqueue.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "onReceive");

            //ダウンロードIDを破棄する
            deleteDownloadId();

            // The preference entry was removed just above, but the query uses the in-memory
            // mDownloadId, which still holds the id.
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(mDownloadId);
            Cursor cursor = manager.query(q);


            // If no row exists, for example because the download was removed, nothing is reported
            // and only the cursor is closed.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_REASON));



                // Logged under the tags "status" and "reason" rather than TAG.
                Log.d("status", Integer.toString(status));
                Log.d("reason", Integer.toString(reason));

                //ダウンロード失敗の場合はエラー処理をする
                if (status == DownloadManager.STATUS_FAILED) {
                    // A failed download shows the retry dialog, and no move is attempted.
                    downloadError();
                } else {
                    // ダウンロード済みファイルのパス
                    String filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            .toString() + "/" + NeptuneConstants.OBB_FILENAME;
                    // Any status other than STATUS_FAILED reaches this branch. This is the staging
                    // path that startDownload gave DownloadManager as the destination.
                    File pathExternalDir = new File(filePath);

                    //obbパスを指定
                    String moveFileDir = Environment.getExternalStorageDirectory()
                            .toString() + "/Android/obb/" + context.getPackageName() + "/";

                    // mkdirs creates any missing parent folders. Its result is ignored; it returns
                    // false when the folder already exists, which is harmless here.
                    File movePathExternalDir = new File(moveFileDir);
                    //mkdirs() は全てのフォルダーを生成します
                    movePathExternalDir.mkdirs();

                    //移動先ファイル
                    File originalFile = new File(movePathExternalDir, NeptuneConstants.OBB_FILENAME);

                    // FileUtils.moveFile renames the file, or copies it and deletes the source
                    // when a rename is not possible. It throws if the destination already exists,
                    // which is why startDownload deletes the old obb before enqueuing.
                    try {
                        // ダウンロードパスからobbパスに移動
                        FileUtils.moveFile(pathExternalDir, originalFile);

                    } catch (IOException e) {
                        Log.i(TAG, "moveFile Exception");
                        downloadError();
                        e.printStackTrace();
                        // The file is not in the obb folder, so success is not reported.
                        cursor.close();
                        // Returning here skips the close at the end of the method, hence the close
                        // just above.
                        return;
                    }

                    // ダウンロード完了通知であれば成功処理、それ以外はエラー
                    if (intent.getAction().indexOf("DOWNLOAD_COMPLETE") != -1) {
                        // Success is reported only when the action contains "DOWNLOAD_COMPLETE",
                        // which is the one action the filter in onResume registers.
                        Log.i(TAG, "Unity SendMessage");
                        downloadSuccess();
                        // Finishing makes isFinishing true, which also ends the polling loop
                        // started by progressDialogStart.
                        finish();
                    } else {
                        downloadError();
                    }
                }
            }
            // Reached on every path except the failed move, so the cursor is closed once on each
            // path.
            cursor.close();
        }
    };

    /**
     * ダウンロードIDを保存（SharedPreferences）
     *
     * @param downloadId
     */
    public void setDownloadId(long downloadId) {
        // The preferences name "donwloadData" and the key "downloadId" must match in all three id
        // methods. commit writes synchronously, so the id is stored before this returns.
        SharedPreferences prefs = getSharedPreferences(
                "donwloadData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("downloadId", downloadId);
        editor.commit();
    }

    /**
     * ダウンロードIDを取得（SharedPreferences）
     *
     * @return "downloadId"で現在登録されているもの。登録されていない場合は-1
     */
    public long getDownloadId() {
        SharedPreferences prefs = getSharedPreferences(
                "donwloadData", Context.MODE_PRIVATE);
        // -1 means no id is stored, either before the first download or after deleteDownloadId;
        // resetDownload checks for it.
        return prefs.getLong("downloadId", -1);
    }

    /**
     * ダウンロードIDを破棄
     */
    public void deleteDownloadId(){
        SharedPreferences prefs = getSharedPreferences(
                "donwloadData", Context.MODE_PRIVATE);
        // Removing the key makes getDownloadId return -1 again.
        prefs.edit().remove("downloadId").commit();
    }

    /**
     * 既存のDLをすべて削除
     */
    public void resetDownload(){

        // Needs manager to be set, so onCreate gets the service before calling this.
        long downloadId = getDownloadId();
        if(downloadId != -1) {
            // DownloadManager.remove cancels the download and deletes its file, so a run left over
            // from an earlier launch does not carry on alongside the new one.
            manager.remove(downloadId);
        }
    }

    /**
     * =========================
     * onCreate
     * =========================
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Only the decor view's background is made transparent; no layout is set, so the progress
        // and alert dialogs are the only content added.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        //サービス取得
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        //全DLをリセット
        resetDownload();

        //DL開始
        startDownload();

    }

    /**
     * =========================
     * OBBダウンロード
     * =========================
     */
    public void startDownload() {
        // Called from onCreate and again from the error dialog's OK button. Each call deletes old
        // copies, enqueues a fresh request, saves its id and starts a new progress dialog and
        // polling thread.
        Log.i(TAG, "startDownload");

        //ダウンロード済みobbの保存先
        String obbFilePath = Environment.getExternalStorageDirectory()
                .toString() + "/Android/obb/" + getPackageName() +"/" + NeptuneConstants.OBB_FILENAME;

        //obb移動前の保存先
        String downloadsfilePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                .toString() + "/" + NeptuneConstants.OBB_FILENAME;


        //消す前に存在チェック
        fileDelete(obbFilePath);
        // Both the final obb and the staged file are cleared. Clearing the obb matters because the
        // receiver's moveFile fails on an existing destination.
        fileDelete(downloadsfilePath);

        //テスト用obbデータ
        final String url = "http://dev-server.example/neptune/neptune_contents/obb/sampleObb.main.obb";

        //リクエストを作成する
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Both Wi-Fi and mobile data are allowed, so the download can run on either.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE );

        // DLファイルの保存先を設定
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, NeptuneConstants.OBB_FILENAME);

        request.setShowRunningNotification(false);
        File pathExternalDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        //保存先ディレクトリを生成
        pathExternalDir.mkdirs();

        // This later call overrides the false set above, so the running notification is shown.
        request.setShowRunningNotification(true);
        // The download is also listed in the system Downloads app.
        request.setVisibleInDownloadsUi(true);
        //DL開始。返り値としてダウンロードID取得
        mDownloadId = manager.enqueue(request);

        // Persisted so that a later onCreate can remove this download through resetDownload.
        setDownloadId(mDownloadId);

        //プログレスダイアログ起動
        progressDialogStart();

    }

    /**
     * ProgressDialog
     */
    private void progressDialogStart() {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(NeptuneConstants.DIALOG_OBB_DOWNLOADING);
        mProgressDialog.setMessage(NeptuneConstants.DIALOG_OBB_DOWNLOADING_DISP);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar counts percent, 0 to 100, matching dl_progress below.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        // With cancelable false, the back key cannot close the dialog while the download runs.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        //スレッドを立てる
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean downloading = true;

                // Polls until the download succeeds, fails or is removed, or the activity finishes.
                while (downloading && !isFinishing()) {

                    // Queries by the same mDownloadId that the receiver uses. The id is set in
                    // startDownload before this thread starts.
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(mDownloadId);

                    Cursor cursor = manager.query(q);
                    if (cursor.moveToFirst()) {
                        // Both sizes are read as int, and the division below uses a long product.
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // On success or failure the loop ends after this pass, so one last
                        // progress update is still posted.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // プログレスの進捗率 (0 until the total size is known)
                        final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100l) / bytes_total) : 0;

                        // dl_progress is worked out on this thread. For example, 512 of 2048 bytes
                        // gives 51200 / 2048 = 25, and a total of 0 or less gives 0. The 100l
                        // makes the multiplication long, so it does not overflow for large files.
                        // The dialog is changed only on the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // onDestroy sets the dialog to null, so updates posted after that
                                // are skipped.
                                if (mProgressDialog != null) {
                                    mProgressDialog.setProgress(dl_progress);
                                }
                            }
                        });
                    } else {
                        // A missing row means the download was removed, so polling stops.
                        downloading = false;
                    }
                    cursor.close();
                    // One poll every 100 ms, so the UI thread is not flooded with progress updates.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling instead of being ignored.
                        downloading = false;
                    }
                }
            }
        }).start();
    }

    /**
     * ファイルの存在判定
     *
     * @param filePath
     * @return 存在すれば true
     */
    public static Boolean isFileExist(String filePath) {
        File file = new File(filePath);
        // Boxed into Boolean on return; fileDelete uses it in a plain if.
        return file.exists();

    }

    /**
     * ファイルが存在していれば削除する
     * @param filePath
     */
    void fileDelete(String filePath) {

        Log.i(TAG, "fileDelete");

        File file = new File(filePath);
        if (isFileExist(filePath)) {

            Log.i(TAG, "fileDelete start");
            // The result of delete is ignored, so a file that could not be deleted is only visible
            // in the logs through "fileDelete start".
            file.delete();
        } else {
            Log.i(TAG, "file not exist");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        if (mProgressDialog != null) {
            // Cancelling here stops the dialog's window from outliving the activity. Setting the
            // field to null tells the polling thread to skip further updates.
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        if(mAlertDialog != null) {
            mAlertDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //ダウンロードレシーバー起動
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on each resume and removed on each pause, so broadcasts are handled only
        // while the activity is in the foreground. The pairing also keeps unregisterReceiver from
        // being called without a matching registration.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //ダウンロードレシーバーサービス停止
        unregisterReceiver(downloadReceiver);
    }

    /**
     * =========================
     * ダウンロード成功処理
     * =========================
     */
    private void downloadSuccess() {
        Log.i(TAG, "downloadSuccess");
        final String RECEIVER_NAME = "NpOBBDownloadReceiver";
        final String METHOD_NAME = "ReceiverSuccess";

        // Sends "success" to the method ReceiverSuccess on the Unity object NpOBBDownloadReceiver.
        UnityPlayer.UnitySendMessage(RECEIVER_NAME, METHOD_NAME, "success");
    }

    /**
     * =========================
     * ダウンロードエラー処理
     * =========================
     */
    private void downloadError() {

        Log.i(TAG, "downloadError");

        // A new builder is made on each error. It is not cancelable, so the OK button is the only
        // way out.
        mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle(NeptuneConstants.DIALOG_OBB_ERROR);
        mAlertDialog.setMessage(NeptuneConstants.DIALOG_OBB_ERROR_DISP);
        mAlertDialog.setCancelable(false);
        mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "activity startDownload");
                // Retrying goes through startDownload, which deletes old files, enqueues again and
                // opens a new progress dialog.
                startDownload();
            }
        });
        // The dialogs are changed on the UI thread. The progress dialog is closed before the alert
        // appears.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressDialog.cancel();
                mProgressDialog.dismiss();
                mAlertDialog.create();
                mAlertDialog.show();
            }
        });
    }
}
