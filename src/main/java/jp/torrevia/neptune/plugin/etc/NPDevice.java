/*
 * Static helpers that report device, build, app, storage, network and locale facts, mostly as
 * strings or ints for the calling script, plus an alert popup. Most getters read Android's Build,
 * Environment, PackageManager, ConnectivityManager or Locale and fall back to an empty string or a
 * fixed default when the lookup fails. The popup runs on the UI thread and leaves its outcome in
 * the shared field mCancelKey, which callers read with getIsCancelKey and reset with
 * setIsCancelKey.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Currency;
import java.util.Locale;

import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpPermissionManager;

public class NPDevice {


    /**
     * Popup outcome: 0 until a button is pressed or the value is reset, 1 after OK, 2 after
     * Cancel.
     */
    static int mCancelKey = 0;

    public NPDevice() {
    }

    /**
     *
     * @return デバイス権限
     */
    @NPCallable
    public static boolean isDevicePermission(Activity mActivity){
        return  NpPermissionManager.isCheckPermission(NpPermissionManager.WRITE_EXTERNAL_STORAGE);
    }

    /**
     *
     * @return アカウントアクセス権限
     */
    @NPCallable
    public static boolean isAccountsPermission(Activity mActivity){
        return  NpPermissionManager.isCheckPermission(NpPermissionManager.GET_ACCOUNTS);
    }

    /**
     * 端末内の外部ファイル保存領域のパスを返す
     *
     * @return 外部ファイル保存領域のパス
     */
    @NPCallable
    public static String getExternalFilesDir() {
        // Falls back to "" when the platform returns null (external storage not available) or any
        // exception is thrown, such as UnityPlayer.currentActivity being null.
        String path = "";
        try {
            File file = UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null);
            if(file != null) {
                path = file.toString();

                if (TextUtils.isEmpty(path)) {
                    path = "";
                }
            }
        } catch (Exception e) {
            path = "";
        }

        return path;
    }


    /**
     * デバイスOSのバージョンを返す
     *
     * @return デバイスOSバージョン文字列
     */
    @NPCallable
    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }


    /***
     * デバイスのモデル型式を返す
     *
     * @return モデル型式
     */
    @NPCallable
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     *
     * @return 空き領域
     */
    public static String getFreeStorageSpace() {
        // Free bytes of the internal data partition, converted by getUsableMem to a whole-megabyte
        // string.
        return getUsableMem(Environment.getDataDirectory());
    }

    /**
     *
     * @return SDカード領域の空き容量
     */
    public static String getFreeStorageSpaceForSDCard() {
        return getUsableMem(Environment.getExternalStorageDirectory());
    }


    /**
     *
     * @param item 容量を取得したいファイルのファイルディレクトリ
     * @return 空き容量(MB)
     */
    private static String getUsableMem(File item) {

        // Stays "" when getFreeSpace throws IllegalArgumentException, so callers must handle an
        // empty result.
        String sizeSt = "";
        try{
            // Both divisions are on longs, so the value is truncated to whole megabytes before
            // becoming a float: 5,000,000,000 bytes gives 4768 and the string "4768.0".
            float sizefl = item.getFreeSpace() / 1024 / 1024;
            sizeSt = String.valueOf(sizefl);
        }catch(IllegalArgumentException e){
            Log.d("NPDevice","can't get size.");
        }
        return sizeSt;
    }


    /**
     * SDカード稼働状態取得
     *
     * @return SDカード(true:動作中,false:非動作)
     */
    public static boolean getIsSDCardEnable(){
        boolean isSDCardEnable = false;

        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
            isSDCardEnable =true;
        }

        return isSDCardEnable;

    }

    /**
     *
     * @param context コンテキスト
     * @return　app version
     */
    public static String getVersion(Context context){
        // Returns "" if the package lookup fails; versionName can also be null when the manifest
        // sets none.
        String version = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("NPDevice","can't get version.");
        }

        return version;
    }

    /**
     *
     * @param context コンテキスト
     * @return  app versioncode
     */
    public static int getVersionCode(Context context) {
        // 1 is returned as a fallback when the package lookup fails.
        int version = 1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("NPDevice", "can't get version.");
        }

        return version;
    }

    /**
     *
     * @return 製造プラットフォームを識別する読み取り可能な文字列を返す。(ブランド_製造元_モデル_ビルドID)
     */
    public static String getPlatform(){
        // Joins four Build fields with underscores in brand, manufacturer, model, build ID order.
        return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.ID;
    }

    /**
     *
     * @return 最終ユーザ向けデバイス名を含む、読み取り可能な文字列を返す。
     */
    public static String getProduct(){
        return Build.PRODUCT;
    }


    /**
     *
     * @return デバイス固有の名前を含む、読み取り可能な文字列を返す。
     */
    public static String getDevice(){
        return Build.DEVICE;
    }

    /**
     *
     * @param context コンテキスト
     * @return 接続状況
     */
    public static int getConnectStatus(Context context){

        // Returns a CONNECT_LIST ordinal: 0 none, 1 mobile, 2 Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 契約回線 (a device without the radio has no NetworkInfo for it, read as disconnected)
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();
        // WiFi
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();

        int status = CONNECT_LIST.NONE.ordinal();

        // Only the CONNECTED state counts, so CONNECTING reads as none; when both links are up
        // Wi-Fi wins and 2 is returned.
        if (mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED) {
            if(wifi==NetworkInfo.State.CONNECTED){
                status = CONNECT_LIST.WIFI.ordinal();
            }else if (mobile == NetworkInfo.State.CONNECTED){
                status = CONNECT_LIST.MOBILE.ordinal();
            }
        } else {
            status = CONNECT_LIST.NONE.ordinal();
        }

        return status;
    }

    /**
     * 接続種類
     */
    enum CONNECT_LIST{
        NONE,
        MOBILE,
        WIFI
    }

    /**
     * アラートポップアップ
     * @param activity 親アクティビティ
     * @param title    popupのtitle
     * @param message  popupのmessage
     */
    public static void popup( final Activity activity, final String title, final String message  ){
        // The dialog is built and shown on the UI thread and this method returns at once; the
        // button result arrives later in mCancelKey.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle( title );
                alertDialog.setMessage( message );

                alertDialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK records 1 and then finishes the parent activity.
                        mCancelKey = 1;
                        activity.finish();
                    }

                });

                alertDialog.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel records 2 and only closes the dialog; dismissing with the back
                        // key calls neither listener and leaves mCancelKey unchanged.
                        mCancelKey = 2;
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        });

    }

    /**
     *
     * @return ポップアップの押下結果
     */
    public static int getIsCancelKey() {
        // Reading does not reset the value, so a stale 1 or 2 remains until setIsCancelKey is
        // called.
        return mCancelKey;
    }

    /**
     * ポップアップの押下結果
     * @param cancelKey ポップアップの押下結果
     */
    public static void setIsCancelKey(int cancelKey) {
        mCancelKey=cancelKey;
    }

  
    /**
     * ISO4217の通貨コードを返す
     *
     * @param activity Activity
     * @return 通貨コード
     */
    public static String getCurrencyCode( Activity activity ) {
        // Currency.getInstance throws IllegalArgumentException when the configuration locale has
        // no country or one it does not support, so the device locale must include a supported
        // country.
        Currency c = Currency.getInstance( activity.getResources().getConfiguration().locale );
        return c.getCurrencyCode();
    }

    /**
     * ISO3166 2レター・カントリーコードを返す
     *
     * @return デバイスの位置している国
     */
    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        // Returns "" when the default locale has no country part.
        return locale.getCountry();
    }

    /**
     * ISO639 2言語コードを返す
     *
     * @return デバイスの言語コード
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * ISO639 2言語コードと、ISO3166 2レター・カントリーコードを返す
     *
     * @return 言語とデバイスの位置している国
     */
    public static String getLocaleLanguageAndCountry() {
        // Locale.toString joins language and country with an underscore, such as "ja_JP", or gives
        // the language alone when no country is set.
        return Locale.getDefault().toString();
    }

}
