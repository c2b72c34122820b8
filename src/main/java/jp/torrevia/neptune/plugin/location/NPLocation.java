/*
 * Gives static entry points for location features, each of which first checks the fine-location
 * permission and then forwards to a single NPLocationManager kept in a static field and created on
 * first use. startLocation and stopLocation post their work to the activity's UI thread and return
 * at once. The getters read the manager's current values synchronously on the caller's thread.
 * When the permission is missing, every call except the rationale check logs a warning and returns
 * a fallback: nothing, an empty string, false or 0. Coordinates read before a fix has arrived come
 * back as "0.0".
 */
package jp.torrevia.neptune.plugin.location;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpLog;
import jp.torrevia.neptune.utils.NpPermissionManager;

/**
    ロケーションに関する機能管理クラス
*/
public class NPLocation {

    /**
     * ロケーションクラス
     */
    private static NPLocationManager mGpsManager;

    /**
     * パーミッション要求理由表示要否チェック
     * 
     * @return パーミッション要求理由を表示すべきか否か
     */
    @NPCallable
    public static boolean shouldShowRequestPermissionRationale() {
        // Defaults to false, which is also the result when the permission helper throws, since the
        // empty catch below leaves this value untouched.
        boolean isPermissionRationale = false;
        try {
            isPermissionRationale = NpPermissionManager.shouldShowRequestPermissionRationale(NpPermissionManager.ACCESS_FINE_LOCATION);
        } catch (Exception e) {

        }
        return isPermissionRationale;
    }

    /**
     * GPSパーミッション確認
     *
     * @param mActivity Activityインスタンス
     *
     */
    @NPCallable
    public static boolean isGPSPermission(final Activity mActivity){
        // パーミッションチェック
        return NpPermissionManager.isCheckPermission(NpPermissionManager.ACCESS_FINE_LOCATION);
    }

    /**
     * GPS取得開始
     * 
     * @param mActivity Activityインスタンス
     * @param isGps GPS使用の有無
     * @param isNetwork NETWORKの使用有無
     */
    @NPCallable
    public static void startLocation(final Activity mActivity, final boolean isGps, final boolean isNetwork) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            // A denied permission makes this a silent no-op for the caller: no manager is created
            // and no updates are requested.
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return;
        }

        // ロケーションクラス生成 (once: a later start reuses it, so stopLocation still reaches the
        // listeners of every start)
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // UIThrerad生成
        mActivity.runOnUiThread(new Runnable(){
            // The runnable reads the static field when it runs, not when posted.
            @Override
            public void run(){
                // GPS取得開始
                mGpsManager.startLocation(isGps, isNetwork);
            }
        });
    }

    /**
     * GPS取得停止
     */
    @NPCallable
    public static void stopLocation(final Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return;
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // UIThrerad生成
        mActivity.runOnUiThread(new Runnable(){
            // Runs on the UI thread, the same thread that registered the listeners in
            // startLocation. If the manager was only just created above, its stopLocation finds no
            // LocationManager and only resets the coordinates to 0.0.
            @Override
            public void run(){
                // GPS取得停止
                mGpsManager.stopLocation();
            }
        });
    }

    /**
     * GPS緯度取得
     */
    @NPCallable
    public static String getLatitude(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            // An empty string marks a permission failure, distinct from "0.0", which an existing
            // manager reports before any fix or after stopLocation.
            return "";
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // The manager keeps the context it was first created with, so the activity passed here
        // matters only when this call creates it.
        return mGpsManager.GetLatitude();
    }

    /**
     * GPS経度取得
     */
    @NPCallable
    public static String getLongitude(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return "";
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        return mGpsManager.GetLongitude();
    }

    /**
     * GPS有効無効チェック(アプリで有効チェック)
     */
    @NPCallable
    public static boolean isLocationServicesEnabled(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return false;
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // Reports only on providers selected by the last startLocation. Before any start both
        // selections are false, so this returns false without asking the system.
        return mGpsManager.chkLocationService();
    }

    /**
     * GPS有効無効チェック(設定でチェック)
     */
    @NPCallable
    public static int isSettingsLocationServicesEnabled(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            // The fallback 0 is the same value the manager returns when both providers are
            // switched off in settings.
            return 0;
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // Unlike the check above, this asks the system about both providers regardless of any
        // start, giving 1 for GPS, 2 for network and 3 for both.
        return mGpsManager.chkSettingsLocationService();
    }

    /**
     * GPS有効状態取得
     */
    @NPCallable
    public static int getGpsEnableState(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return 0;
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // Holds the manager's failure constant from creation, and again after each start, until a
        // listener receives a location.
        return mGpsManager.getGpsEnableState();
    }

    /**
     * GPS状態取得実行を完了しているか
     */
    @NPCallable
    public static boolean getIsFinishGpsEnable(Activity mActivity) {
        // パーミッションチェック
        if (!isGPSPermission(mActivity)) {
            NpLog.w("Unity", "GPS PERMISSION OFF");
            return false;
        }

        // ロケーションクラス生成
        if(mGpsManager == null)
            mGpsManager = new NPLocationManager(mActivity);

        // True once either listener has received a location since the last start; stopLocation
        // does not reset it.
        return mGpsManager.getIsFinishGpsEnable();
    }
}
