/*
 * Static bridge from the script side to one shared InAppBillingController: every billing operation
 * is forwarded to that single controller instance. Calls that start work (init, purchase, consume,
 * item details, server posts, retry, restore) are posted to the activity's UI thread with
 * runOnUiThread, so they return before the controller acts. Results are not returned directly;
 * callers poll the getIs…Finished getters, then read the matching status and info getters, which
 * run on the caller's thread. A separate error code is kept here and handed out once through
 * getErrCode.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.content.Intent;

import jp.torrevia.neptune.utils.NPCallable;

public class NPInAppBilling {
    /**
     * Created when the class loads and shared by every static method, so billing state persists
     * across calls for the life of the process.
     */
    private static InAppBillingController mInAppBillingController = new InAppBillingController();
    /**
     * Last error recorded by setErrCode; stays set until getErrCode reads and clears it.
     */
    private static String mErrCode = "";

    @NPCallable
    public static void init( final String strKey , final String orderURL ,final  String appUserID, final String orderVerCheckParam, final Activity mActivity ) {
        // runOnUiThread runs the block at once when already on the UI thread, otherwise queues it;
        // later posted calls (purchaseItem, getItemDetails and so on) run after init in posting
        // order.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.init(strKey, orderURL,appUserID,orderVerCheckParam,mActivity);
            }
        });
    }

    @NPCallable
    public static void purchaseItem (final String itemId,final boolean isConsumable, final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.purchaseItem(itemId,isConsumable);
            }
        });
    }

    @NPCallable
    public static void consumeOwnedItems (final Activity mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        mInAppBillingController.consumeOwnedItems();
                    }
           });
    }
    @NPCallable
    public static void getItemDetails (final Activity mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                           mInAppBillingController.getItemDetails();
                }
            });
    }
    @NPCallable
    public static void postServerRequest (final String jsonData, final String strUniqueID, final String orderID, final String modelName ,final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.postServerRequest(activity,jsonData,strUniqueID,orderID,modelName);
            }
        });
    }

    @NPCallable
    public static void postServerRetryRequest (final String jsonData, final String strUniqueID, final String orderID, final String modelName, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.postServerRetryRequest(activity, jsonData, strUniqueID, orderID, modelName);
            }
        });
    }

    @NPCallable
    public static void retryServerRequest (final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.retryServerRequest();
            }
        });
    }

    /**
     * Unlike the neighbouring calls this is not posted to the UI thread, so it reaches the
     * controller immediately, even before earlier posted runnables have run.
     */
    @NPCallable
    public static void setRequestItem(String requestItem) {
        mInAppBillingController.setRequestItem(requestItem);
    }

    @NPCallable
    public static void restoreStart(final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppBillingController.restoreStart();
            }
        });
    }

    /**
     * The getters below read controller state directly on the calling thread; a value is only
     * meaningful once the matching posted operation has run and its finished flag reads true.
     */
    @NPCallable
    public static boolean getIsRestoreFinished() {
        return mInAppBillingController.getIsRestoreFinished();
    }

    @NPCallable
    public static int getRestoreStatus() {
        return mInAppBillingController.getRestoreStatus();
    }

    @NPCallable
    public static String getRestoreResponse() {
        return mInAppBillingController.getRestoreResponse();
    }




    @NPCallable
    public static boolean getIsPurchaseFinished() {
        return mInAppBillingController.getIsPurchaseFinished();
    }

    @NPCallable
    public static int getPurchaseStatus() {
        return mInAppBillingController.getPurchaseStatus();
    }

    @NPCallable
    public static int getDetailStatus() {
        return mInAppBillingController.getDetailStatus();
    }

    @NPCallable
    public static boolean getIsGetDetailsFinished() {
        return mInAppBillingController.getIsGetDetailsFinished();
    }

    @NPCallable
    public static String getItemDetailsInfo() {
        return mInAppBillingController.getItemDetailsInfo();
    }

    @NPCallable
    public static String getPurchasedInfo() {
        return mInAppBillingController.getPurchasedInfo();
    }

    @NPCallable
    public static boolean getIsInAppBillingV3Support() {
        return mInAppBillingController.getIsInAppBillingV3Support();
    }

    @NPCallable
    public static boolean getIsSubscriptionSupport() {
        return mInAppBillingController.getIsSubscriptionSupport();
    }

    @NPCallable
    public static boolean getIsRetryFinished() {
        return mInAppBillingController.getIsRetryFinished();
    }

    @NPCallable
    public static int getRetryStatus() {
        return mInAppBillingController.getRetryStatus();
    }

    @NPCallable
    public static String getRetryInfo() {
        return mInAppBillingController.getRetryInfo();
    }

    @NPCallable
    public static boolean getIsOauthFinished() {
        return mInAppBillingController.getIsOauthFinished();
    }

    @NPCallable
    public static String getOauthInfo() {
        return mInAppBillingController.getOauthInfo();
    }

    @NPCallable
    public static boolean getIsConsumeFinish() {
        return mInAppBillingController.getIsConsumeFinish();
    }

    @NPCallable
    public static boolean getIsConsumeSuccess() {
        return mInAppBillingController.getIsConsumeSuccess();
    }
    /**
     * Forwards the activity result unchanged to the shared controller; it is the only entry point
     * without the NPCallable annotation.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mInAppBillingController != null) {
            mInAppBillingController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the caller's thread rather than being posted like the operations above.
     */
    @NPCallable
    public static void purchaseDestroy() {
        mInAppBillingController.purchaseDestroy();
    }
    @NPCallable
    public static String getErrCode() {
        // Read-and-clear: if setErrCode("E1") was called, the first getErrCode returns "E1" and
        // the next returns "" until a new code is set.
        String tmpErrCode = mErrCode;
        mErrCode="";
        return tmpErrCode;
    }

    /**
     * Overwrites rather than queues, so two errors set before a read leave only the later one.
     */
    public static void setErrCode(String errCode) {
        mErrCode=errCode;
    }
}
