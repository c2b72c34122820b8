/*
 * Checks and requests Android runtime permissions for Unity, using the small int codes declared
 * below. Each outcome goes to the Unity object CALLBACK_OBJ_NAME as JSON that holds the code and a
 * state of PERMISSION_NG, PERMISSION_OK or PERMISSION_DO_NOT_ASK. Below API 23, every check and
 * request answers OK without asking the system. From API 23 on, a denied permission counts as
 * do-not-ask only when the system offers no rationale and a preferences file named after TAG shows
 * the permission was requested before. requestPermissions writes that record. All access goes
 * through the one static instance.
 */
package jp.torrevia.neptune.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * ネプチューンの Android6.0対応で利用する 権限チェック・権限リクエスト処理用クラス
 */
public class NpPermissionManager {

    private static final String TAG = NpPermissionManager.class.getSimpleName();

    /**
     * Values of permissionState in the JSON sent to Unity.
     */
    public static final int PERMISSION_NG = 0;
    public static final int PERMISSION_OK = 1;
    public static final int PERMISSION_DO_NOT_ASK = 2;

    /**
     * Codes that Unity passes in. Each is a key of mRequestPermissions, and requestPermissions
     * also passes it to the system as the request code.
     */
    public static final int ACCESS_FINE_LOCATION = 0;
    public static final int WRITE_EXTERNAL_STORAGE = 1;
    public static final int GET_ACCOUNTS = 2;
    public static final int RECORD_AUDIO = 3;
    public static final int READ_PHONE_STATE = 4;
    public static final int CAMERA = 5;

    /**
     * Unity method that receives isCheckPermissionState results; requestPermissions reports
     * through CALLBACK_METHOD_NAME instead.
     */
    private static final String CHECK_CALLBACK_METHOD_NAME = "OnPermissionsStateCheckResult";
    public static final String CALLBACK_METHOD_NAME = "OnRequestPermissionsResult";
    private static final String CALLBACK_OBJ_NAME = "Neptune.Common.NpPermissionSingleton";

    /**
     * Same value as Build.VERSION_CODES.M, the Android 6.0 level, and compared with SDK_INT.
     */
    private static final int BUILD_VERSION_CODES_M = 23;

    /**
     * An anonymous HashMap subclass filled by an instance initializer. It maps each code to its
     * permission string, and a code not in it gives null.
     */
    private static final Map<Integer, String> mRequestPermissions = new HashMap<Integer, String>() {
        {
            put(ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION); // 詳細位置情報取得
            put(WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE); // ストレージ書き込み
            put(GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS); // アカウント一覧取得
            put(RECORD_AUDIO, Manifest.permission.RECORD_AUDIO); // 音声録音
            put(READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE); // 電話状態の取得
            put(CAMERA, Manifest.permission.CAMERA);// カメラ
        }
    };

    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static NpPermissionManager instance = new NpPermissionManager();

    private NpPermissionManager(){

    }

    /**
     * このクラスを利用するためにシングルトンをの実体化を取得する。
     *
     * @return
     */
    public static NpPermissionManager getInstance(){
        return instance;
    }

    @NPCallable
    public void enableDebugLog(boolean enable){
        // Turns native debug logging on or off through NpLog.
        NpLog.enableNativeDebugLog(enable);
    }

    /**
     * 権限リクエストの説明を表示すべきかを返す。
     */
    public static boolean shouldShowRequestPermissionRationale(int permission) throws Exception {
        // Below API 23 there is no runtime prompt, so true is returned without asking the
        // activity.
        if(android.os.Build.VERSION.SDK_INT < BUILD_VERSION_CODES_M) {
            // OSがM未満は true を返す
            return true;
        }

        // リクエスト時に利用する変数
        String permissionSt = mRequestPermissions.get(permission);

        // From API 23 on, the activity decides. false covers both a permission never requested and
        // one denied with do-not-ask.
        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionSt);
    }
    /**
     * 各種利用する権限をAndroid6.0以降でつかう場合に必要
     * 権限リクエスト
     * 本メソッド呼び出し時、権限が許可されていなければ、ダイアログがでる。
     * 既に許可されていた場合は、権限リクエストダイアログは表示されることは無い。
     */
    @TargetApi(BUILD_VERSION_CODES_M)
    @NPCallable
    public void requestPermissions(int permission) {

        // リクエスト時に利用する変数
        String permissionSt = mRequestPermissions.get(permission);

        NpLog.d(TAG,"permission = " + permissionSt);

        if(Build.VERSION.SDK_INT < BUILD_VERSION_CODES_M) {

            NpLog.i("Unity", "### Android6.0 未満なので権限チェックは処理抜け");
            // Answered at once. For example, code 5 sends JSON with permission 5 and
            // permissionState 1 to CALLBACK_METHOD_NAME.
            unitySendMessage(permission, PERMISSION_OK, CALLBACK_METHOD_NAME);
        } else {
            boolean isPermissioGranted;

            // Android6.0以降の処理

            // 対象の権限がすでにlistener側で許可されているか判定する。
            isPermissioGranted = (UnityPlayer.currentActivity.checkSelfPermission(permissionSt) == PackageManager.PERMISSION_GRANTED);

            // Already granted: OK is sent and no system dialog appears.
            if (isPermissioGranted) {
                // すでに許可されていた場合
                // アプリ側にリクエスト結果として既にpermissionOKのステータスが返るようにする。
                unitySendMessage(permission, PERMISSION_OK, CALLBACK_METHOD_NAME);
            } else {

                // true after an earlier plain denial, when the system will still show its dialog.
                boolean showRequestPermission = UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionSt);

                // The rationale is false too for a permission never asked for, which gets the
                // system dialog; only one asked for before counts as "do not ask again".
                SharedPreferences asked = UnityPlayer.currentActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                // Example for CAMERA. Never asked: the rationale is false and there is no record,
                // so the record is written and the dialog is shown. After a do-not-ask denial: the
                // rationale is false and the record is true, so PERMISSION_DO_NOT_ASK is sent and
                // no dialog appears.
                if(showRequestPermission || !asked.getBoolean(permissionSt, false)){
                    // Recorded before requesting. apply writes to disk in the background but
                    // updates the in-memory preferences at once, so a check made right after sees
                    // it. No Unity message is sent on this branch.
                    asked.edit().putBoolean(permissionSt, true).apply();
                    // 許可されていない場合 権限リクエストを発動させる
                    UnityPlayer.currentActivity.requestPermissions(new String[]{permissionSt}, permission);
                }else{
                    // The system would not show a dialog, so Unity is told at once.
                    unitySendMessage(permission, PERMISSION_DO_NOT_ASK, CALLBACK_METHOD_NAME);
                }

            }
        } //Build.VERSION

    }

    /**
     * 権限チェック
     *
     * @param permission
     * @return true : 許可済み / false: 未許可
     */
    @TargetApi(BUILD_VERSION_CODES_M)
    public static boolean isCheckPermission(int permission){



        // Starts as true, so below API 23 the answer is granted.
        boolean ret = true;

        if(Build.VERSION.SDK_INT < BUILD_VERSION_CODES_M) {
            // M未満の場合は処理抜け
            NpLog.i("Unity", "### NpPermissionManager.isCheckPermission() - " +
                    "Android6.0 未満なので権限チェックは処理抜け");
        } else {

            // An unknown code is logged as a warning and answered as not granted, before any
            // lookup gives null.
            if(!mRequestPermissions.containsKey(permission)){
                NpLog.w("Unity", "### NpPermissionManager.isCheckPermission() - " +
                        "mRequestPermissions に 該当する funcType が存在しません (permission=" + permission + ")");
                ret = false;
            } else {
                String permissionSt = mRequestPermissions.get(permission);

                int permissionState = UnityPlayer.currentActivity.checkSelfPermission(permissionSt);
                // Only PERMISSION_GRANTED counts; any other state returns false.
                ret = (permissionState == PackageManager.PERMISSION_GRANTED);

            } // mRequestPermissions
        } // Build.VERSION

        return ret;
    }

    /**
     * 各種利用する権限をAndroid6.0以降でつかう場合に必要
     * 権限の状態をチェックし、結果をUnityへ通知する
     */
    @TargetApi(BUILD_VERSION_CODES_M)
    public void isCheckPermissionState(int permission) {

        // リクエスト時に利用する変数
        String permissionSt = mRequestPermissions.get(permission);

        NpLog.d(TAG, "permission = " + permissionSt);

        // Same API split as requestPermissions, but results go to CHECK_CALLBACK_METHOD_NAME and
        // nothing is ever requested.
        if (android.os.Build.VERSION.SDK_INT < BUILD_VERSION_CODES_M) {

            NpLog.i("Unity", "### Android6.0 未満なので権限チェックは処理抜け");
            unitySendMessage(permission, PERMISSION_OK, CHECK_CALLBACK_METHOD_NAME);

        } else {
            // Android6.0以降の処理

            if (UnityPlayer.currentActivity.checkSelfPermission(permissionSt) != PackageManager.PERMISSION_GRANTED) {
                // A permission never asked for is not granted, and can still be asked for.
                if(UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionSt)
                        || !UnityPlayer.currentActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(permissionSt, false)){
                    // 許可されていない
                    unitySendMessage(permission, PERMISSION_NG, CHECK_CALLBACK_METHOD_NAME);
                }else{
                    // Denied, no rationale, and requested before: the user chose not to be asked
                    // again.
                    unitySendMessage(permission, PERMISSION_DO_NOT_ASK, CHECK_CALLBACK_METHOD_NAME);
                }

            } else {
                // 許可されている
                unitySendMessage(permission, PERMISSION_OK, CHECK_CALLBACK_METHOD_NAME);
            }
        }

    }

    /**
     * Shared by requestPermissions and isCheckPermissionState. It encodes a map with the keys
     * permission and permissionState through jsonic.
     */
    public static void unitySendMessage(int permission, int permissionState, String callbackMethodName) {

        Map<String, Object> resultParamMap = new HashMap<String, Object>();
        // リスナーへのcallbackパラメータ ---->
        resultParamMap.put("permission", permission);
        resultParamMap.put("permissionState", permissionState);
        //<---- リスナーへのcallbackパラメータ

        String json = JSON.encode(resultParamMap);
        NpLog.d(TAG,"json = " + json);

        // UnitySendMessage takes the object name, the method name and one string argument, here
        // the JSON text.
        UnityPlayer.UnitySendMessage(CALLBACK_OBJ_NAME, callbackMethodName, json);
    }
}
