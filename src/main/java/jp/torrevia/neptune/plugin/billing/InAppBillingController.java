/*
 * Runs a Google Play in-app billing session for a Unity game through IabHelper: setup, purchase,
 * item details, restore, consuming owned items, and sending purchases to a game server for
 * validation or retry. Most results are not returned to the caller. Callbacks write a status, data
 * and a "finished" flag into fields, and the caller polls these through the getters, several of
 * which clear their flag on read so each completion is seen once. A purchase runs in order:
 * purchaseItem launches the flow and builds the server parameters into mOauthParam,
 * postServerRequest sends them with mPurchase, and the server response handler consumes consumable
 * items before raising mPurchaseFlg. Retry follows the same shape with retryServerRequest,
 * postServerRetryRequest and mRetryPurchase, while purchases whose developer payload is
 * "nonConsumable" are treated as permanent throughout.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.constants.NpErrCodeConstant;
import jp.torrevia.neptune.task.InAppBillingPostTask;
import jp.torrevia.neptune.task.InAppBillingRetryTask;
import jp.torrevia.neptune.task.NPTaskBase.NPResponseInterface;
import jp.torrevia.neptune.task.response.InAppBillingPostResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import net.arnx.jsonic.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingController {

	/** Debug Log用 TAG */
	private static final String TAG = InAppBillingController.class.getSimpleName();
	/** Google Play 購入画面の onActivityResult用 requestCode*/
	static final int RC_REQUEST = NeptuneConstants.RC_IN_APP_BILLING;
	/** Server request URL data type string */
	private String mUrl = "";
	/** Server request activity ID data type string */
	private String mActivityId = "";
	/** Version check parameter data type string */
	private String mVCheckParam = "";
	/** InApp Billing した 商品ID string */
	private String mSku =  "";
	/** 詳細を取得する商品IDリスト */
	private List<String> mSkuList =  new ArrayList<String>();
	/** Activity data type Activity */
	private Activity mActivity;
	/** ItemDetails response data type string */
	private String mItemDetails = "";
	/** ItemDetails Process Flag data type boolean */
	private boolean mGetDetailFlg = false;
	/** ItemDetails response status type int */
	private int mGetDetailStatus = 0;
	/** InApp Billing Process Flag data type boolean */
	private boolean mPurchaseFlg = false;
	/** InApp Billing response data type string */
	private String mPurchaseData = "";
	/** InApp Billing response status type int */
	private int mPurchaseStatus = 0;
	/** IABHelper data type Helper */
	private IabHelper mHelper;
	/** In-app Billing Version Support Flag data type boolean */
	private boolean mIsInAppBillingV3Support = false;
	/** Subscription Support Flag data type boolean */
	private boolean mIsSubscriptionSupport = false;
	/** server validation Process Flag data type boolean*/
	private boolean mOauthFlg = false;
	/** server validation paramater data type string*/
	private String mOauthParam = "";
	/** RetryServerRequest Process Flag data type boolean*/
	private boolean mRetryFlg = false;
	/** RetryServerRequest response status type int*/
	private int mRetryStatus = 0;
	/** RetryServerRequest response data type string*/
	private String mRetryData = "";
	/** Purchased data */
	private Purchase mPurchase = null;
	/** Retry data */
	private Purchase mRetryPurchase = null;
	/** Consumable Item Reset Response data type boolean */
	private boolean mIsConsumeFinish = false;
	/** Consumable Item Reset response Success data type boolean */
	private boolean mIsConsumeSuccess = false;
	/** InApp billing Item Type*/
	private boolean mIsConsumable;
	/** Restore request Process Flag data type boolean */
	private boolean mIsRestoreFinish;
	/** Restore response data type string */
	private String mRestoreResponse;
	/** Restore response status type int */
	private int mRestoreStatus;

	/**
	 * IabHelperの初期化とセットアップ開始.
	 * @param publicKey
	 * @param url
	 * @param activityId
	 * @param verCheckParam
	 * @param activity
	 */
	public void init(final String publicKey, final String 
			url, final String activityId, final String verCheckParam, 
			final Activity activity) {

		// generateParams and both server requests read these fields, so init must run before them.
		mActivity = activity;
		mUrl = url;
		mActivityId = activityId;
		mVCheckParam = verCheckParam;

		// mCatchNullListener is given to the helper here, and it forwards the helper's null notice
		// to Unity.
		mHelper = new IabHelper(mActivity, publicKey, mCatchNullListener);

		// Debug logging is switched on for every build, not only debug ones.
		mHelper.enableDebugLogging(true); // DEBUGモード

		// IAB の Setup を開始
		Log.d(TAG, "Starting setup.");
		// setupの結果を[OnIabSetupFinishedListener]で受け取る
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// A failed setup leaves both support flags false, and purchaseItem,
				// getItemDetails, retryServerRequest and restoreStart then fail at once with
				// ERR_SUPPORT_ERR.
				if (!result.isSuccess()) {
					// InAppBilling 非対応
					Log.d(TAG, result.getMessage());
					mIsInAppBillingV3Support = false;
					mIsSubscriptionSupport = false;
				} else {
					// 定期購読の対応可否確認
					mIsInAppBillingV3Support = true;
					// Subscription support can only be asked once setup has succeeded.
					mIsSubscriptionSupport = mHelper.subscriptionsSupported();
				}

				// Sent in both branches, as the string "true" or "false", so the game learns that
				// setup ended either way.
				UnityPlayer.UnitySendMessage("receiver_", "initFinishReceiver", String.valueOf(mIsInAppBillingV3Support));
			}
		});
	}

	/**
	 * 商品を購入.
	 * @param sku
	 * @param isConsumable
	 */
	public void purchaseItem(final String sku, final boolean isConsumable) {
		// Clears the helper's async-in-progress marker so this new query can start even if an
		// earlier operation never reported back.
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}

		//get sku
		mSku = sku;

		// Resets the polled result fields so the getters cannot report the previous purchase's
		// outcome.
		mPurchaseFlg = false;
		mPurchaseData = "";
		mPurchaseStatus = 0;
		mOauthFlg = false;
		mOauthParam = "";
		mIsConsumable = isConsumable;

		//0.check support Billing
		if (!mIsInAppBillingV3Support) {
			// Without billing support no Google Play call is made; raising mOauthFlg with
			// NOT_ALLOWED ends the purchase right away.
			Log.d(TAG, "Purchase failed.400");	
			NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_SUPPORT_ERR);
			mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_NOT_ALLOWED;
			mOauthFlg = true;
			mPurchaseData = "";
		}else{
			//1.check if item already exists
			mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						// 所持アイテムの一覧を取得
						List<Purchase> purchaseList = inv.getAllPurchases();
						// Only purchases without the "nonConsumable" payload are counted. Owning
						// one permanent item and nothing else gives 0, so the purchase goes ahead.
						// An owned consumable is a purchase that was never consumed, and it is
						// reported as an unfinished transaction below.
						int notConsumeCount = getNotConsumeCount(purchaseList);
						if(notConsumeCount == 0){
							Log.i(TAG, "purchase start");	
							//2.if no item exists -> start purchase
							String payload = "";

							// This payload is the marker that getNotConsumeCount, restoreStart,
							// retryServerRequest and the server success handler later check to
							// tell permanent items apart.
							if(!mIsConsumable){
								payload = "nonConsumable";
							}

							mHelper.launchPurchaseFlow(mActivity,sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

								public void onIabPurchaseFinished(IabResult result, Purchase info) {
									if (result.isFailure()) {
										Log.d(TAG, "Purchase failed.");
										if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
											NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_PURCHASE_CANCEL);
											mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_CANCEL;
										}else if(result.getResponse() == 7){
											NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_ITEM_ALREADY_OWNED);
											mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_ITEM_ALREADY_OWNED;
										}else{
											NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
											mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_GOOGLE_PLAY_FAILED;
										}
										// Every failure branch ends here with empty data, so the
										// caller sees the purchase finish but gets no server
										// parameters.
										mOauthFlg = true;
										mPurchaseData = "";
									} else {
										Log.d(TAG, "Purchase successful.");
										// signedData is the Base64 of the purchase's original JSON
										// bytes, and false gives requestType 1.
										String postParams = generateParams(mSku, info.getSignature(), Base64.encode(info.getOriginalJson().getBytes()),false); 
										// mPurchaseFlg is not raised here; it waits for the server
										// response that postServerRequest triggers.
										mOauthFlg = true;
										mOauthParam = postParams;												
										mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_ANDROID_PURCHASE_SUCCESS;
										mPurchase = info; //3.save info
									}
								}
							}, payload);
						} else {
							//AlreadyExist
							Log.i(TAG, "purchase item exist");
							// The caller is expected to clear the leftover item, for example
							// through retryServerRequest, before buying again.
							NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_NOT_FINISHED_TRANSACTION);
							mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_NOT_FINISHED_TRANSACTION;
							mPurchaseData = "";
							mOauthFlg = true;
						}
					}else{
						NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
						mPurchaseStatus = NeptuneConstants.PURCHASE_STATE_GOOGLE_PLAY_FAILED;
						mPurchaseData = "";
						mOauthFlg = true;
					}
				}
			});
		}
	}

	/**
	 * generateParams
	 * @param sku
	 * @param signature
	 * @param signedData
	 * @param isRetry
	 * @return String
	 */
	public String generateParams(String sku,String signature, String signedData, boolean isRetry) {
		//Device Info
		PackageManager pm = mActivity.getPackageManager();
		// Stays empty if the package lookup fails, and is then sent as an empty appVersionName.
		String versionName = "";
		//Version Name Get
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// requestType is 1 for a new purchase and 2 for a retry.
		int requestType = 1;
		if(isRetry){
			requestType = 2;
		}

		// Builds a form-style string: "activityList=", then a JSON object keyed by mActivityId
		// holding the purchase fields, with mVCheckParam added unchanged at the end. For example,
		// activity ID "a1" and SKU "gem" give activityList={"a1":{"productId":"gem",...}} followed
		// by mVCheckParam. Values are joined in as they are.
		String activResultJson = "activityList={"+"\""+mActivityId+"\""+":{\"productId\":\""+sku+"\",\"osVersion\":\""+Build.VERSION.RELEASE+"\",\"signature\":\""+signature+"\",\"signedData\":\""+signedData+"\",\"requestType\":\""+requestType+"\",\"appVersionName\":\""+versionName+"\"}}" + mVCheckParam;		
		// Every '+' in the whole string, including those inside the Base64 signature and
		// signedData, becomes a space; for example "ab+c" becomes "ab c".
		return activResultJson.replaceAll("\\+", " ");
	}

	//Consume Reset Listener
	IabHelper.OnConsumeFinishedListener mConsumeFinishedRetryListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Raised whether or not the consume succeeded, because the result is not checked.
			mRetryFlg = true;
		}
	};

	//Consume Reset Listener
	IabHelper.OnConsumeFinishedListener mConsumeFinishedPurchaseListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// As with the retry listener, this marks the purchase finished without checking the
			// consume result.
			mPurchaseFlg = true;
		}
	};

	/**
	 * consumeOwnedItems
	 */
	public void consumeOwnedItems(){

		/*
		 * 所持アイテムを全部リセット
		 */
		mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				// 通信の結果が成功の場合
				if (result.isSuccess()) {

					// 所持アイテムの一覧を取得
					List<Purchase> purchaseList = inv.getAllPurchases();
					
					// Consumes every owned purchase, including those with the "nonConsumable"
					// payload.
					mHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() {

						@Override
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
							
                            // One failed consume makes the whole operation report failure. If
                            // results is empty, errorCount stays 0 and success is reported.
                            int errorCount = 0;
							for (IabResult iabResult : results) {
								if (iabResult.isSuccess()) {
									Log.i(TAG, "consumeOwnedItems Success!!");
								} else {
									Log.i(TAG, "consumeOwnedItems error!!");
									errorCount++;
								}
							}
							if(errorCount>0){
								Log.i(TAG, "consumeOwnedItems Error");
								mIsConsumeSuccess = false;
								mIsConsumeFinish = true;
							}else{
								Log.i(TAG, "consumeOwnedItems Success");
								mIsConsumeSuccess = true;
								mIsConsumeFinish = true;
							}
						}
					});

				}else{
					
					// A failed inventory query also raises the finish flag, so a polling caller is
					// not left waiting.
					mIsConsumeSuccess = false;
					mIsConsumeFinish = true;
				}
			}
		});
	}

	/**
	 * getIsConsumeSuccess
	 * @return boolean
	 */
	public boolean getIsConsumeSuccess(){
		// Returns true once and then clears, so reading it a second time returns false.
		if(mIsConsumeSuccess){
			mIsConsumeSuccess = false;
			return true;
		}
		return false;
	}

	/**
	 * getIsConsumeFinish
	 * @return boolean
	 */
	public boolean getIsConsumeFinish(){
		// Read-once, like getIsConsumeSuccess; the two flags are cleared on their own.
		if(mIsConsumeFinish){
			mIsConsumeFinish = false;
			return true;
		}
		return false;
	}

	/**
	 * アイテムの詳細情報を取得.
	 */
	public void getItemDetails(){
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}
		mGetDetailFlg = false;
		mGetDetailStatus = 0;
		//0.check support Billing
		if (!mIsInAppBillingV3Support) {
			Log.d(TAG, "Purchase failed.400");
			NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_SUPPORT_ERR);
			mGetDetailStatus = NeptuneConstants.PURCHASE_STATE_NOT_ALLOWED;
			mGetDetailFlg = true;
			mItemDetails = "";
		}else{

			// The query gets its own copy, so IDs that setRequestItem adds after mSkuList is
			// cleared go into the next request.
			List<String> list = new ArrayList<String>();
			for (String requestItemId : mSkuList) {
				list.add(requestItemId);
			}
			//添加したリストの初期化
			mSkuList.clear();
			//データ取得
			mHelper.queryInventoryAsync(true, list, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						mGetDetailStatus = NeptuneConstants.RESULT_OK;					    
						// Every returned SKU detail is serialized to a single JSON string with
						// JSONIC.
						mItemDetails = JSON.encode(inv.getAllSkuDetails());
					}else{
						NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_DETAIL_GOOGLE_PLAY_FAILED);
						mGetDetailStatus = NeptuneConstants.RESULT_ERROR;					    
						mItemDetails = "";
					}
					// Set in both branches so the poller always learns the query ended.
					mGetDetailFlg = true;
				}
			});
		}
	}

	private NPResponseInterface mNPResponseInterface = new NPResponseInterface() {

		@Override
		public void successResponse(NPHttpResponse result) {
			// The cast relies on InAppBillingPostTask delivering an InAppBillingPostResponse.
			final InAppBillingPostResponse responseData = (InAppBillingPostResponse) result;
			Log.i(TAG, "ownserver successResponse");
			mPurchaseStatus = NeptuneConstants.RESULT_OK;
			mPurchaseData = responseData.getResponseDetail();

			Log.i(TAG, "item status :"+(responseData.getPurchase() != null ? responseData.getPurchase().getDeveloperPayload() : null));
			//コンシューマブル商品
			if(responseData.getPurchase()!= null && !responseData.getPurchase().getDeveloperPayload().equals("nonConsumable")){
				// consumeAsync is posted to the UI thread through runOnUiThread instead of being
				// called directly from this callback.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (mHelper != null){
							mHelper.consumeAsync(responseData.getPurchase(), mConsumeFinishedPurchaseListener);
						}
					}
				});
				
			}
			//非コンシューマブル商品
			else{
				mPurchaseFlg = true;
			}
			
		}

		@Override
		public void errorResponse(NPHttpResponse result) {
			Log.i(TAG, "ownserver errorResponse");
			InAppBillingPostResponse responseData = (InAppBillingPostResponse) result;
			// A JSON parse error takes precedence over any server status the response carries.
			if(result.isJsonErr()){
				mPurchaseStatus = NeptuneConstants.JSON_EXCEPTION;							
				NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_JSON_EXCEPTION);
				mPurchaseData = responseData.getResponseDetail();
				mPurchaseFlg = true;
			}else{
				// Server statuses are mapped as follows: RESULT_ERROR and unknown statuses become
				// ERROR_OTHER, maintenance stays maintenance, and notification-failed passes
				// through unchanged. Every branch then raises mPurchaseFlg.
				if(result.getVenusStatus() == NeptuneConstants.RESULT_ERROR) { 
					mPurchaseStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_2);
				} else if(result.getVenusStatus() == NeptuneConstants.VENUS_MAINTENANCE) {
					mPurchaseStatus = NeptuneConstants.REQUEST_STATE_SERVER_MAINTENANCE;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_3);
				}else if(result.getVenusStatus() == NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED){
					mPurchaseStatus = NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_441);
				}else{
					mPurchaseStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_PURCHASE_NETWOOK);
				}
				mPurchaseData = responseData.getResponseDetail();
				mPurchaseFlg = true;
			}
		}
	};

	/**
	 * Mirrors mNPResponseInterface but writes the retry fields. It consumes mRetryPurchase without
	 * checking its payload, because retryServerRequest only picks items without the
	 * "nonConsumable" payload.
	 */
	private NPResponseInterface mNPRetryResponseInterface = new NPResponseInterface() {

		@Override
		public void successResponse(final NPHttpResponse result) {
			Log.i(TAG, "retry　successResponse");
			mRetryStatus = NeptuneConstants.RESULT_OK;													
			mRetryData = result.getResponseDetail();
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHelper != null){
						mHelper.consumeAsync(mRetryPurchase, mConsumeFinishedRetryListener);
					}else{
						mRetryFlg = true;
					}
				}
			});
		}

		@Override
		public void errorResponse(NPHttpResponse result) {
			Log.i(TAG, "retry errorResponse");
			if(result.isJsonErr()){
				mRetryStatus = NeptuneConstants.JSON_EXCEPTION;							
				NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_JSON_EXCEPTION);
				mRetryData = result.getResponseDetail();
				mRetryFlg = true;
			}else{
				// Same status mapping as the purchase handler, but written to the retry fields.
				if(result.getVenusStatus() == NeptuneConstants.RESULT_ERROR) { 
					mRetryStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_2);
				} else if(result.getVenusStatus() == NeptuneConstants.VENUS_MAINTENANCE) {
					mRetryStatus = NeptuneConstants.REQUEST_STATE_SERVER_MAINTENANCE;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_3);
				}else if(result.getVenusStatus() == NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED){
					mRetryStatus = NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_VENUS_STATUS_441);
				}else{

					mRetryStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
					NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_PURCHASE_NETWOOK);
				}

				mRetryData = result.getResponseDetail();
				mRetryFlg = true;
			}
		}
	};

	/**
	 * postServerRequest
	 * @param activity
	 * @param header
	 * @param uuid
	 * @param guid
	 * @param deviceModel
	 */
	public void postServerRequest(Activity activity, String header, String uuid, String guid, String deviceModel){
		// Sends mPurchase and mOauthParam from the last successful purchaseItem, so call this
		// after getIsOauthFinished returns true and getOauthInfo is non-empty.
		InAppBillingPostTask inappTask = new InAppBillingPostTask(activity, mPurchase, mUrl, mOauthParam, header, uuid, guid, deviceModel, mNPResponseInterface);
		inappTask.execute();
	}

	/**
	 * postServerRetryRequest
	 * @param activity
	 * @param header
	 * @param uuid
	 * @param guid
	 * @param deviceModel
	 */
	public void postServerRetryRequest(Activity activity, String header, String uuid, String guid, String deviceModel){
		Log.i(TAG,"postServerRetryRequest");
		// Sends the mOauthParam that retryServerRequest built with requestType 2; the item
		// consumed afterwards is mRetryPurchase, since this task is given no Purchase.
		InAppBillingRetryTask inappTask = new InAppBillingRetryTask(activity, mUrl, mOauthParam, header, uuid, guid, deviceModel, mNPRetryResponseInterface);
		inappTask.execute();
	}

	/**
	 * getNotConsumeCount
	 * @param purchaseList
	 * @return int
	 */
	private int getNotConsumeCount(List<Purchase> purchaseList){
		// Counts purchases whose payload is not exactly "nonConsumable"; for example, payloads
		// "nonConsumable", "" and "x" give 2, and an empty list gives 0.
		int count = 0;
		for (Purchase purchase : purchaseList) {
			if(!purchase.getDeveloperPayload().equals("nonConsumable")){
				count++;
			}
		}
		return count;
	}

	/**
	 * retryServerRequest
	 */
	public void retryServerRequest(){
		 if (mHelper != null){
			 mHelper.flagEndAsync();
		 }
		mRetryFlg = false;
		mRetryStatus = 0;
		mRetryData= "";

		Log.i(TAG, "start retryServerRequest");

		// The early outcomes of a retry go to Unity as "retryRequestFinish" messages; mRetryFlg is
		// raised only later, by the server response handlers.
		if (!mIsInAppBillingV3Support) {
			NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_SUPPORT_ERR);
			UnityPlayer.UnitySendMessage("receiver_","retryRequestFinish", String.valueOf(NeptuneConstants.PURCHASE_STATE_NOT_ALLOWED));
		}else{

			mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						// 所持アイテムの一覧を取得
						List<Purchase> purchaseList = inv.getAllPurchases();

						// Count consumable items only
						int notConsumeCount = getNotConsumeCount(purchaseList);

						// Only the first consumable item is retried; any others stay owned for
						// later calls.
						if(notConsumeCount == 0){
							Log.i(TAG, "no item");
							UnityPlayer.UnitySendMessage("receiver_","retryRequestFinish", String.valueOf(NeptuneConstants.PURCHASE_STATE_NO_ITEM));
						}else{
							// Retry with the first owned item that is not "nonConsumable" only
							for (Purchase purchase : purchaseList) {								
								if(purchase.getDeveloperPayload().equals("nonConsumable")){
									continue;
								}
								mRetryPurchase = purchase;
								Log.i(TAG, "retryServerRequest retryStart");
								mOauthParam = generateParams(purchase.getSku(), purchase.getSignature(), Base64.encode(purchase.getOriginalJson().getBytes()),true); 
								// The parameters go to Unity's "receiver" method; the server
								// request itself starts only when postServerRetryRequest is
								// called.
								UnityPlayer.UnitySendMessage("receiver_","receiver", mOauthParam);
								break;
							}
						}
					}else{
						NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
						UnityPlayer.UnitySendMessage("receiver_","retryRequestFinish", String.valueOf(NeptuneConstants.REQUEST_STATE_ERROR_OTHER));
					}
				}
			});
		}
	}

	/**
	 * onActivityResult
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		if (mHelper != null){
		    // The host Activity must forward its results here, or the purchase flow's listener is
		    // never called.
		    mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	private IabHelper.OnCatchNullListener mCatchNullListener = new IabHelper.OnCatchNullListener() {
		@Override
		public void onCatchNull() {
			Log.d(TAG, "onCatchNull call!!");
			UnityPlayer.UnitySendMessage("receiver_", "OnCatchNull", "");
		}
	};

	/**
	 * restoreStart
	 */
	public void restoreStart(){
		 if (mHelper != null){
			 mHelper.flagEndAsync();
		 }
		mIsRestoreFinish = false;
		// Holds NONE until the inventory query reports back.
		mRestoreStatus = NeptuneConstants.RESTORE_STATE_NONE;
		mRestoreResponse = "";

		Log.i(TAG, "start retryServerRequest");

		if (!mIsInAppBillingV3Support) {

			NPInAppBilling.setErrCode(NpErrCodeConstant.ERR_SUPPORT_ERR);
			mRestoreStatus = NeptuneConstants.RESTORE_STATE_FAILED;
			mIsRestoreFinish = true;
		}else{

			mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						// 所持アイテムの一覧を取得
						List<Purchase> purchaseList = inv.getAllPurchases();
						
						JSONArray jsonarList = new JSONArray();
							
						int notConsumeCount = 0;
						for (Purchase purchase : purchaseList) {
							// Restore lists only permanent items; consumable purchases are left
							// out.
							if(purchase.getDeveloperPayload().equals("nonConsumable")){
								jsonarList.put(purchase.getSku());
								notConsumeCount++;
							}
						}
						
						if(notConsumeCount <= 0){
							mRestoreStatus = NeptuneConstants.RESTORE_STATE_NO_ITEM;
							mIsRestoreFinish = true;
						}else{
							JSONObject json = new JSONObject();
							try {
								json.put("response", jsonarList);
							} catch (JSONException e) {
								//Jsonデータの作成の書き込みエラー
								mRestoreStatus = NeptuneConstants.RESTORE_STATE_JSONPARSE_ERROR;
								mIsRestoreFinish = true;
							}
							
							mRestoreStatus = NeptuneConstants.RESTORE_STATE_SUCCESS;
							// The response has the form {"response":["skuA","skuB"]}, listing the
							// SKUs of the permanent items.
							mRestoreResponse = json.toString();
							mIsRestoreFinish = true;
						}
					}else{
						mRestoreStatus = NeptuneConstants.RESTORE_STATE_FAILED;
						mIsRestoreFinish = true;
					}
				}
			});
		}
	}

	
	/**
	 * getIsRestoreFinished
	 */
	public boolean getIsRestoreFinished(){
		// Read-once; read getRestoreStatus and getRestoreResponse after this returns true.
		if(mIsRestoreFinish){
			mIsRestoreFinish = false;
			return true;
		}
		
		return false;
		
	}

	
	/**
	 * getRestoreStatus
	 */
	public int getRestoreStatus(){
		return mRestoreStatus;
	}

	
	/**
	 * getRestoreResponse
	 */
	public String getRestoreResponse(){
		return mRestoreResponse;
	}


	/** Callback接口 */
	public interface OnSendServerFinishedListener {
		void onSendFinished(Purchase info, int status,String message);
	}

	/*
	 * グーグルサーバにリクエストしたい商品を追加
	 */
	public void setRequestItem(String itemId){
		// IDs build up until the next getItemDetails, and duplicates are kept.
		mSkuList.add(itemId);
	}

	/**
	 * getIsGetDetailsFinished
	 */
	public boolean getIsGetDetailsFinished() {

		// Not cleared on read, so it stays true until the next getItemDetails call.
		return mGetDetailFlg;
	}

	/**
	 * getDetailStatus
	 * @return getDetailStatus
	 */
	public int getDetailStatus() {
		return mGetDetailStatus;
	}

	/**
	 * getItemDetailsInfo
	 * @return String
	 */
	public String getItemDetailsInfo() {
		return mItemDetails;
	}

	/**
	 * getIsPurchaseFinished
	 * @return boolean
	 */
	public boolean getIsPurchaseFinished() {

		// Read-once: returns true a single time after the server step ends.
		if(mPurchaseFlg){
			mPurchaseFlg = false;
			return true;
		}
		return false;
	}

	/**
	 * getPurchaseStatus
	 * @return int
	 */
	public int getPurchaseStatus() {
		return mPurchaseStatus;
	}

	/**
	 * getIsInAppBillingV3Support
	 * @return boolean
	 */
	public boolean getIsInAppBillingV3Support() {
		return mIsInAppBillingV3Support;
	}

	/**
	 * getIsSubscriptionSupport
	 * @return boolean
	 */
	public boolean getIsSubscriptionSupport() {
		return mIsSubscriptionSupport;
	}

	/**
	 * getPurchasedInfo
	 * @return String
	 */
	public String getPurchasedInfo() {
		return mPurchaseData;
	}

	/**
	 * getIsRetryFinished
	 * @return boolean
	 */
	public boolean getIsRetryFinished(){
		// Returns the flag's value and clears it, so each retry completion is reported once.
		boolean returnFlg = false;
		if(mRetryFlg){
			returnFlg = mRetryFlg;
			mRetryFlg = false;
		}		
		return returnFlg;
	}

	/**
	 * getRetryStatus
	 * @return int
	 */
	public int getRetryStatus(){
		return mRetryStatus;
	}

	/**
	 * getRetryInfo
	 * @return String
	 */
	public String getRetryInfo(){
		return mRetryData;
	}	

	/**
	 * getIsOauthFinished
	 * @return boolean
	 */
	public boolean getIsOauthFinished() {
		// Read-once; after it returns true, getOauthInfo holds the parameters, or an empty string
		// if the purchase failed.
		if(mOauthFlg){
			mOauthFlg = false;
			return true;
		}
		return false;
	}

	/**
	 * getOauthInfo
	 * @return String
	 */
	public String getOauthInfo() {
		return mOauthParam;
	}

	/**
	 * purchaseDestroy
	 */
	public void purchaseDestroy() {
		//Request Close
		if (mHelper != null){
			// Releases the helper; a later init is needed to create a new one before billing is
			// used again.
			mHelper.dispose();
		}
	}
}
