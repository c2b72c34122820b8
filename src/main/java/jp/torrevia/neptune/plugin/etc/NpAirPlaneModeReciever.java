/*
 * Receives the system airplane-mode-changed broadcast and routes it according to whether the app
 * is in the foreground. In the foreground the new state goes straight to a Unity object through
 * UnitySendMessage; otherwise NpAirPlaneMode's switching flag is set, to be polled later.
 */
package jp.torrevia.neptune.plugin.etc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.gcm.NpPushUtil;
import jp.torrevia.neptune.utils.NpLog;

/**
 * 機内モード検出レシーバ。
 */
public class NpAirPlaneModeReciever extends BroadcastReceiver {
    /** ロガー用 */
    private static final String TAG = NpAirPlaneModeReciever.class.getSimpleName();

    /** コールバックオブジェクト */
    private static final String CALLBACK_OBJ_NAME = "NpAirPlaneModeSingleton"; // UnityGameObject名

    /** コールバックメソッド */
    private static final String CALLBACK_METHOD_NAME = "OnAirPlaneModeChanged";	// UnityMethod名


    @Override
    public void onReceive(Context context, Intent intent) {

        // The broadcast's "state" extra is true when airplane mode was turned on; a missing extra
        // reads as off.
        boolean state = intent.getBooleanExtra("state", false);

        NpLog.d(TAG, "機内モードが変更されました。現在の状態：" + (state ? "有効" : "無効"));

        // アプリ状態の判定フラグ呼び出し
        boolean activityVisible = NpPushUtil.getSharedPreferences(context, NeptuneConstants.APP_MANAGER_SP_NAME).getBoolean(NeptuneConstants.APP_FOREGROUND_KEY, false);

        // 判定したフラグをもとに分岐
        if (activityVisible) {
            // アクティブ状態
            // Unityコールバック
            UnityPlayer.UnitySendMessage(
                    CALLBACK_OBJ_NAME,
                    CALLBACK_METHOD_NAME,
                    String.valueOf(state));
        } else {
            // 非アクティブ状態
            // フラグを立てる
            NpAirPlaneMode.getInstance().setAirPlaneModeSwitching(true);
        }
    }
}
