/*
 * Wraps the system LocationManager to collect the latest position from the GPS and network
 * providers. startLocation records which providers the caller wants, refreshes their availability
 * through chkLocationService, and registers one listener per wanted and enabled provider. Both
 * listeners write the same latitude, longitude, status and finished fields, so the most recent fix
 * from either provider is what the getters return. stopLocation unregisters both listeners and
 * zeroes the coordinates, but leaves the status and finished flag as they were. The system service
 * is fetched by startLocation and, when still null, by either check method.
 */
package jp.torrevia.neptune.plugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TimingLogger;

import jp.torrevia.neptune.constants.NeptuneConstants;

/**
    ロケーションクラス
*/
public class NPLocationManager {
    public static final String TAG = NPLocationManager.class.getSimpleName();

    /**
     * Used only to look up the location system service.
     */
    private Context mContext;
    private LocationManager mLocationManager;
    /**
     * Zero until a listener gets a fix and zeroed again by stopLocation, so 0.0 also stands for no
     * position.
     */
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;

    /**
     * 位置情報取得終了状態
     */
    private boolean mIsFinished = false;

    /**
     * GPS有効無効状態
     * 200:取得成功
     * 401:未取得
     */
    private int mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_FAILED;

    /**
     * NETWORK情報を使用(可能)
     */
    private boolean isNetworkSupported = false;

    /**
     * GPS情報を使用(可能)
     */
    private boolean isGpsSupported = false;

    /**
     * GPSを使用
     */
    private boolean isGpsOn = false;

    /**
     * NETWORKを使用
     */
    private boolean isNetworkOn = false;

    /**
     * ロケーションリスナ
     */
    private LocationListener locationGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationGpsChanged");
            // A null location leaves every field unchanged, so status and finished only move to
            // success on a real fix.
            if (location != null) {
                mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_SUCCESS;
                mIsFinished = true;
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                Log.i(TAG, Double.toString(mLatitude));
                Log.i(TAG, Double.toString(mLongitude));
            }
        }

        // Provider enable/disable and status changes are ignored; availability is only re-read by
        // chkLocationService.
        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * ロケーションリスナ
     */
    private LocationListener locationNetworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationNetworkChanged");
            // Makes the same updates as the GPS listener, so whichever provider reports last
            // overwrites the other's coordinates.
            if (location != null) {
                mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_SUCCESS;
                mIsFinished = true;
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                Log.i(TAG, Double.toString(mLatitude));
                Log.i(TAG, Double.toString(mLongitude));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * コンストラクタ
     * 
     * @param context アクティビティインスタンス
     */
    public NPLocationManager(Context context){
        // Only stores the context; no system service is touched until a start or check method
        // runs.
        this.mContext = context;
    }

    /**
     * 位置情報取得開始
     * 
     * @param isGps GPS使用の有無
     * @param isNetwork NETWORKの使用有無
     */
    public void startLocation(boolean isGps, boolean isNetwork) {
        // TimingLogger prints its splits only when its tag is loggable at VERBOSE, so this
        // normally adds no output.
        TimingLogger mTimer = new TimingLogger("NeptuneTimingLogger", "startLocation");

        // Resetting before registering means getIsFinishGpsEnable reads false and the status reads
        // failed until a new fix arrives, even if an earlier start had succeeded.
        mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_FAILED;
        mIsFinished = false;

        // GPS取得利用フラグ
        isGpsOn = isGps;
        // 電波(所在)位置情報利用フラグ
        isNetworkOn = isNetwork;

        // ロケーションマネージャ生成
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        // Must run after the two selection flags are set, because it queries only selected
        // providers. Its boolean result is unused here; only the supported flags it updates
        // matter.
        chkLocationService();

        // 使用指定されていて、かつシステムで利用可能なプロバイダのみ更新を要求する
        if(isGpsSupported && isGpsOn) {
            // Zero minimum time and distance ask for every update the provider produces. This
            // overload needs a Looper on the calling thread, which NPLocation provides by calling
            // from the UI thread. For example, startLocation(true, false) with both providers
            // enabled registers only this GPS listener.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
        }
        if(isNetworkSupported && isNetworkOn) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationNetworkListener);
        }

        mTimer.addSplit("startLocation");
        mTimer.dumpToLog();
    }

    /**
     * 位置情報取得終了
     */
    public void stopLocation() {
        TimingLogger mTimer = new TimingLogger("NeptuneTimingLogger", "Location");
        Log.i(TAG, "stopLocation");
        // ロケーションマネージャの停止
        if (mLocationManager != null) {
            // Both listeners are removed whatever the last start asked for, since an earlier start
            // may have registered the other one; removing one that is not registered does nothing.
            mLocationManager.removeUpdates(locationGpsListener);
            mLocationManager.removeUpdates(locationNetworkListener);
        }

        // Only the coordinates are cleared. After a successful fix and a stop, the status still
        // reads success and finished stays true while the coordinates read "0.0".
        mLatitude = 0.0;
        mLongitude = 0.0;

        mTimer.addSplit("stopLocation");
        mTimer.dumpToLog();
    }

    /**
     * 緯度取得
     * 
     * @return 緯度
     */
    public String GetLatitude() {
        // Double.toString gives, for example, "35.6812" or "0.0"; magnitudes below 0.001 use
        // E-notation, such as "1.0E-4".
        return Double.toString(mLatitude);
    }

    /**
     * 経度取得
     * 
     * @return 経度
     */
    public String GetLongitude() {
        return Double.toString(mLongitude);
    }

    /**
     * GPS有効状態取得
     * 
     * @return GPS有効状態 (200:成功, 401:未取得)
     */
    public int getGpsEnableState() {
        return mGpsEnableStatus;
    }

    /**
     * GPS状態取得実行を完了しているか
     * 註：GPSステート取得後(mGpsEnableStatusが有効な状態)の場合、完了とみなす
     * 
     * @return GPS状態取得 (true:GPS状態取得実行を完了している, false:GPS状態取得実行を完了していない)
     * 
     */
    public boolean getIsFinishGpsEnable() {
        return mIsFinished;
    }

    /**
     * ロケーションサービスのスタンバイチェック
     * 
     * @return ロケーション利用可能
     */
    public boolean chkLocationService() {
        Log.i(TAG, "chkLocationService");
        // The lazy fetch lets this run before any startLocation.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // GPS機能の利用可能状態確認
        if (isNetworkOn) {
            isNetworkSupported = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (isGpsOn) {
            isGpsSupported = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        // For example, a start with only GPS selected and GPS enabled returns true even when the
        // network provider is off.
        if(isNetworkSupported || isGpsSupported)
            return true;

        return false;
    }

    /**
     * ロケーションサービスの設定状態チェック
     * 
     * @return 0：ロケーション設定OFF， 1：GPS設定ON， 2：NETWORK設定ON， 3：GPS・NETWORK設定ON
     */
    public int chkSettingsLocationService() {
        // Builds a two-bit code from the system settings alone, independent of the selections made
        // by startLocation.
        int retCode = 0;

        if (mLocationManager == null) {
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // GPS設定状態確認
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // GPS adds 1 and network adds 2: both enabled gives 1 + 2 = 3, network only gives 2.
            retCode += 1;
        }


        // NETWORK設定状態確認
        if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            retCode += 2;
        }

        return retCode;
    }
}
