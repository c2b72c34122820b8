/*
 * Handles GCM push registration and the alarms behind local notifications, and exposes flags that
 * the caller polls. init stores the server URL, sender and activity ids and the Activity that
 * later calls use, so it has to run first. signUpPushNotification resets the flags, checks Play
 * services and reads the cached registration id; registerInBackground then obtains an id if
 * needed, builds the request body into mOauthParam and sets mOauthFlg. After that,
 * postServerRequest sends mOauthParam, and mNPResponseInterface records the outcome. Scheduled
 * request codes are kept as keys in the PUSH_MANAGER_NAME preferences, which the cancel and
 * listing methods read back.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.task.NPTaskBase;
import jp.torrevia.neptune.task.PushServerPostTask;
import jp.torrevia.neptune.task.response.NPHttpResponse;
import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.StringUtils;

public class PushMessagerController {

    private static String TAG = PushMessagerController.class.getSimpleName();

    private String mSenderId;
    private String mActivityId;

    /**
     * Created in signUpPushNotification; the background task creates it again if it is still null.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Cached id from getRegistrationId, or "" when none is stored or the app version changed; an
     * empty value makes the background task call gcm.register.
     */
    private String regid;
    private Activity mActivity;

    /**
     * Appended verbatim after the JSON part of the activityList parameter.
     */
    private String mVerCheckParam;
    // Written by the background registration and the post callbacks, read by Unity's polling.
    private volatile boolean mOauthFlg = false;
    private volatile String mOauthParam = "";
    private volatile boolean mSendServerStatus = false;
    private volatile boolean mIsFinishSendServer = false;

    private String mServerUrl;
    /**
     * Set when Play services are missing or the background registration throws; cleared by init
     * and signUpPushNotification.
     */
    private volatile boolean mIsError = false;

    /**
     * @return エラーが発生しているかどうか
     */
    @NPCallable
    public boolean isError() {
        return mIsError;
    }

    public void init(final String serverUrl, final String senderId, final String activityId, final String verCheckParam, Activity activity) {
        mActivity = activity;
        mServerUrl = serverUrl;
        this.mSenderId = senderId;
        this.mActivityId = activityId;
        this.mVerCheckParam = verCheckParam;
        mIsError = false;

        // Applies an empty edit to the request-code store, so codes saved before re-initialization
        // are kept.
        SharedPreferences prefs = NpPushUtil.getSharedPreferences(mActivity, NeptuneConstants.PUSH_MANAGER_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();
    }


    public void signUpPushNotification() {
        // Every flag is reset, so polling reports this attempt and not an earlier one.
        mSendServerStatus = false;
        mIsFinishSendServer = false;
        mOauthFlg = false;
        mIsError = false;

        // If this check fails, no background task starts and mOauthFlg stays false, so pollers
        // must also check isError to stop waiting.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(mActivity.getApplicationContext());
            regid = getRegistrationId(mActivity.getApplicationContext());
            registerInBackground();

        } else {
            mIsError = true;
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    @SuppressLint("SimpleDateFormat")
    public void sendLocalMessage(final int term, final String message, final int sendTime, final Activity activity) {
        Log.i(TAG, "sendLocalMessage");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long lPTime = System.currentTimeMillis();

        lPTime += (sendTime * 1000L);
        String displayTime = sdf.format(lPTime);
        PendingIntentManager pintentmgr = PendingIntentManager.getInstance();
        PendingIntent lPIntent = pintentmgr.getPendingIntent(-1, 0, message, activity);

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A term equal to LOCAL_NOTIFICATION_INTERVAL_NONE fires once; the other terms map to
        // AlarmManager interval constants.
        if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_NONE) {
            am.set(AlarmManager.RTC_WAKEUP, lPTime, lPIntent);
        } else {
            long updateTime = 0;

            if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HALF_HOUR) {
                updateTime = AlarmManager.INTERVAL_HALF_HOUR;
            } else if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HOUR) {
                updateTime = AlarmManager.INTERVAL_HOUR;
            } else if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HALF_DAY) {
                updateTime = AlarmManager.INTERVAL_HALF_DAY;
            } else if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_DAY) {
                updateTime = AlarmManager.INTERVAL_DAY;
            } else if (term == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_WEEK) {
                // One week is 7 × INTERVAL_DAY, which is 604,800,000 ms.
                updateTime = AlarmManager.INTERVAL_DAY * 7;
            }

            // Inexact repeating lets the system shift each delivery to batch alarms, so repeats
            // are not exact to the interval.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, lPTime, updateTime, lPIntent);
        }
    }

    /**
     * Always schedules a single alarm with no repeat. The request code becomes both the key and
     * the value in the store; for example, 42 is saved as "42" → 42. That key is what
     * cancelAllNotification and getRegisterNotification read back.
     */
    public void sendLocalMessageRequestCode(final int requestCode, final int notificationId, final int term, final String message, final int sendTime, final Activity activity) {
        long lPTime = System.currentTimeMillis();
        lPTime += (sendTime * 1000L);
        PendingIntentManager pintentmgr = PendingIntentManager.getInstance();
        PendingIntent lPIntent = pintentmgr.getPendingIntent(requestCode, notificationId, message, activity);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, lPTime, lPIntent);

        SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity, NeptuneConstants.PUSH_MANAGER_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(requestCode), requestCode);
        editor.apply();
    }

    /**
     * Polled to learn when background registration has ended, whether it succeeded or failed.
     */
    public boolean getIsOauthFinished() {
        return mOauthFlg;
    }

    public String getOauthInfo() {
        return mOauthParam;
    }

    public boolean getIsFinishSendServer() {
        return mIsFinishSendServer;
    }

    public boolean getIsSendServerSuccess() {
        return mSendServerStatus;
    }

    /**
     * Sends whatever mOauthParam holds, so it should run only after getIsOauthFinished returns
     * true and isError returns false; otherwise it sends "" or the parameter from an earlier
     * attempt. The result arrives through mNPResponseInterface.
     */
    public void postServerRequest(String param) {
        PushServerPostTask task = new PushServerPostTask(this.mServerUrl, this.mOauthParam, param, NPDevice.getVersion(this.mActivity.getApplicationContext()), mNPResponseInterface);
        task.execute();
    }

    public static final int NOTIFICATION_ID = 1;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /*Playサービス SDKが利用可能かどうかの確認*/
    public boolean checkPlayServices() {
        // Only SUCCESS counts as available; any other status, such as missing or out of date,
        // returns false and no resolution dialog is shown.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(mActivity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /*regidの取得*/
    private void registerInBackground() {
        Log.i(TAG, "registerInBackground");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mActivity.getApplicationContext());
                    }

                    // A cached id from getRegistrationId is reused, so the network registration
                    // happens only when none is stored or the app version has changed.
                    if (StringUtils.isEmpty(regid)) {
                        regid = gcm.register(mSenderId);
                    }

                    msg = "Device registered, registration ID=" + regid;

                    // For example, activity id "A1", release "13" and token "xyz" give
                    // activityList={"A1":{"osType":2,"osVersion":"13","deviceToken":"xyz"}}
                    // followed by mVerCheckParam.
                    String param = "activityList="
                            + "{\"" + mActivityId + "\""
                            + ":{\"osType\":2,\"osVersion\":\"" + Build.VERSION.RELEASE + "\",\"deviceToken\":\"" + regid + "\"}}"
                            + mVerCheckParam;
                    // Every '+' in the whole string becomes a space, including those in the token
                    // and in mVerCheckParam.
                    param = param.replaceAll("\\+", " ");
                    mOauthParam = param;

                    // If this throws, for example from getAppVersion, the general catch sets
                    // mIsError, but mOauthParam has already been assigned.
                    storeRegistrationId(mActivity.getApplicationContext(), regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    mIsError = true;
                } catch (Exception e) {
                    mIsError = true;
                } finally {
                    // Setting the flag in finally means pollers see completion on success and on
                    // every caught exception alike.
                    mOauthFlg = true;
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /*端末内に保持されたGCMのregistration_id を返す*/
    private String getRegistrationId(Context context) {
        // The file name comes from the context's class; signUpPushNotification passes the
        // application context, and storeRegistrationId uses the same naming, so reads and writes
        // meet in one file. That file is separate from the PUSH_MANAGER_NAME store.
        SharedPreferences prefs = context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);

        // すでに登録済みの regist id を取得
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // 保存時とアプリバージョンが異なる場合は未登録扱い
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            } else {
                Log.i(TAG, "registrationId = " + registrationId);
            }
        }

        return registrationId;
    }

    /*アプリバージョン取得*/
    private static int getAppVersion(Context context) {
        try {
               /*app のバージョン番号を取得*/
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Becomes unchecked, so inside the background task it is caught by the general
            // Exception handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /*registration_id とアプリバージョンの保存*/
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because the caller runs on the
        // AsyncTask's background thread.
        editor.commit();
    }

    /**
     * 全てのプッシュ通知をキャンセルする
     */
    public void cancelAllNotification(Activity activity) {

        try {
            // Cancels in two passes: first the PendingIntents held by PendingIntentManager, then
            // one broadcast intent rebuilt for each stored request code.
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            PendingIntentManager pintentmgr = PendingIntentManager.getInstance();
            List<PendingIntent> intentList = pintentmgr.getAllPendingIntent();

            for (PendingIntent pendingIntent : intentList) {
                am.cancel(pendingIntent);
            }

            //端末に保存されたリクエストコードをクリア
            SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity, NeptuneConstants.PUSH_MANAGER_NAME);
            SharedPreferences.Editor editor = prefs.edit();

            for (String key : prefs.getAll().keySet()) {
                // キャンセル処理
                Intent lPReceiverintent = new Intent(activity, LocalPushReceiver.class);
                lPReceiverintent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
                // The key is parsed as the request code. A key that is not numeric throws here,
                // and the outer catch then stops the loop with the remaining keys left in the
                // store.
                PendingIntent pending = PendingIntent.getBroadcast(activity, Integer.parseInt(key), lPReceiverintent, 0);

                am.cancel(pending);
                // Cancelling the PendingIntent itself as well as the alarm stops it from being
                // reused later.
                pending.cancel();

                editor.remove(key);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelNotification(final int requestCode, Activity activity) {

        try {
            // キャンセル処理
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            // The intent is rebuilt with the same receiver, action and request code so that it
            // matches the registered broadcast.
            Intent lPReceiverintent = new Intent(activity, LocalPushReceiver.class);
            lPReceiverintent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
            PendingIntent pending = PendingIntent.getBroadcast(activity, requestCode, lPReceiverintent, 0);

            am.cancel(pending);
            pending.cancel();

            // 保存しているIDをcancelしたので削除
            SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity, NeptuneConstants.PUSH_MANAGER_NAME);
            SharedPreferences.Editor editor = prefs.edit();
            // The key is removed even if no alarm was pending for it.
            editor.remove(String.valueOf(requestCode));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins every key in the store with commas and trims the trailing comma; for example, keys "3"
     * and "7" give "3,7" or "7,3", since the key set has no fixed order. An empty store, or an
     * exception, yields "".
     */
    public String getRegisterNotification(Activity activity) {

        String notificationIdCsv = "";
        try {
            SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity, NeptuneConstants.PUSH_MANAGER_NAME);
            Set<String> keyset = prefs.getAll().keySet();
            for (String key : keyset) {
                notificationIdCsv += key + ",";
            }

            if (!TextUtils.isEmpty(notificationIdCsv)) {
                notificationIdCsv = notificationIdCsv.substring(0, notificationIdCsv.length() - 1);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationIdCsv;
    }

    /**
     * Both callbacks set mIsFinishSendServer so that pollers stop waiting; mSendServerStatus tells
     * success from failure.
     */
    private NPTaskBase.NPResponseInterface mNPResponseInterface = new NPTaskBase.NPResponseInterface() {

        @Override
        public void successResponse(NPHttpResponse result) {
            Log.i(TAG, "successResponse");
            mSendServerStatus = true;
            mIsFinishSendServer = true;

        }

        @Override
        public void errorResponse(NPHttpResponse result) {
            Log.i(TAG, "errorResponse");
            mSendServerStatus = false;
            mIsFinishSendServer = true;
        }
    };

}
