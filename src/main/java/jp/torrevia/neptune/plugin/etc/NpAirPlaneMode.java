/*
 * Singleton that reports airplane mode to the script side in two ways: a direct read of the system
 * setting, and change detection through a broadcast receiver it registers on the current Unity
 * activity. The receiver either calls back into Unity or, when the app is not in the foreground,
 * sets the switching flag held here. getAirPlanModeSwitching reports that flag once and clears it,
 * and every enable or disable of the receiver also clears it.
 */
package jp.torrevia.neptune.plugin.etc;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpLog;

/**
 * 機内モード判定のためのシングルトンクラス
 */
public class NpAirPlaneMode {
    private static final String TAG = NpAirPlaneMode.class.getSimpleName();

    /** JELLY_BEAN_MR1のバージョンコード */
    private static final int JELLY_BEAN_MR1 = 17;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static NpAirPlaneMode instance = new NpAirPlaneMode();

    /** 機内モード切替フラグ */
    private boolean isAirPlaneModeSwitching = false;

    /**
     * All callers, including the receiver, share this one instance and therefore one switching
     * flag.
     */
    public static NpAirPlaneMode getInstance() {
        return instance;
    }

    /** 機内モード切替レシーバ */
    private NpAirPlaneModeReciever mNpAirPlaneModeReciever;

    public boolean isAirPlaneModeSwitching() {
        return isAirPlaneModeSwitching;
    }

    public void setAirPlaneModeSwitching(boolean isAirPlaneModeSwitching) {
        this.isAirPlaneModeSwitching = isAirPlaneModeSwitching;
    }

    private NpAirPlaneMode() { }

    /**
     * デバッグログのON/OFFを設定する。
     * @param enableLog 真：ログ出力する
     */
    @NPCallable
    public void enableDebugLog(boolean enableLog) {

        NpLog.enableNativeDebugLog(enableLog);
    }

    /**
     * 機内モード切替レシーバーの有効/無効設定
     * @param enable 有効/無効
     */
    @NPCallable
    public void setAirPlaneModeRecieverEnable(boolean enable) {

        // 機内モード切替フラグクリア
        setAirPlaneModeSwitching(false);

        // Enabling while a receiver already exists does nothing, so repeated calls register only
        // once; disabling with none registered also does nothing.
        if (enable) {
            if (mNpAirPlaneModeReciever == null) {

                // 機内モードON-OFFを検知するレシーバー。
                mNpAirPlaneModeReciever = new NpAirPlaneModeReciever();

                // 現在のアクティビティに登録
                UnityPlayer
                        .currentActivity
                        .registerReceiver(
                                mNpAirPlaneModeReciever,
                                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

                NpLog.d(TAG, "機内モード検出レシーバー : 有効");

            }
        } else {
            if (mNpAirPlaneModeReciever != null) {

                // 現在のアクティビティから登録解除
                UnityPlayer
                        .currentActivity
                        .unregisterReceiver(mNpAirPlaneModeReciever);

                mNpAirPlaneModeReciever = null;

                NpLog.d(TAG, "機内モード検出レシーバー : 無効");

            }
        }

    }

    /**
     * 機内モードの取得。
     *
     * @return 真：機内モードON, 偽：機内モードOFF
     */
    @NPCallable
    public boolean getAirPlaneMode() {

        int isAirPlaneMode = 0;

        // From JELLY_BEAN_MR1 the setting lives in Settings.Global. Any non-zero value counts as
        // on, and a missing setting reads as 0, meaning off.
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR1) {

            // 機内モードのON/OFF取得(ICS JELLYBEAN)
            isAirPlaneMode =
                    Settings.System.getInt(
                            UnityPlayer.currentActivity.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0);

        } else {

            // 機内モードのON/OFF取得(JELLYBEAN_MR1以降)
            isAirPlaneMode =
                    Settings.Global.getInt(
                            UnityPlayer.currentActivity.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0);

        }

        return isAirPlaneMode != 0;
    }

    /**
     * 機内モード切替発生を検出したかを取得
     *
     * @return 真：一回のみ返る。コールでフラグは無効
     */
    @NPCallable
    public boolean getAirPlanModeSwitching() {
        // Read-and-clear: after a background switch the first call returns true and later calls
        // return false until the receiver sets the flag again.
        boolean detect = isAirPlaneModeSwitching();

        setAirPlaneModeSwitching(false);

        return detect;
    }
}
