/*
 * Talks to the Google Play billing service through a bound IInAppBillingService: startSetup binds
 * and checks support, then inventory queries, purchase flows and consumption reach the service
 * through serviceOrThrow. Only one asynchronous operation may run at a time: flagStartAsync throws
 * IllegalStateException if one is already marked, and each path clears the mark with flagEndAsync
 * when it reports. Inventory and consume work runs on a new thread and posts its listener call to
 * the main looper. A purchase completes when the hosting activity forwards its result to
 * handleActivityResult. Purchases from the service are accepted only after Security.verify checks
 * their signature with the key given to the constructor.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play アプリ内課金 (API version 3) のヘルパー。
 * 非同期処理はバックグラウンドで行い、リスナーは UI スレッドで呼び出す。
 */
public class IabHelper {

	private static final String TAG = IabHelper.class.getSimpleName();

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/* IabHelper 独自のエラーコード */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SERVICE_GONE = -1008;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** サービスが失われていた場合に NullPointerException の代わりに呼ばれる */
	public interface OnCatchNullListener {
		void onCatchNull();
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final OnCatchNullListener mCatchNullListener;
	/**
	 * Bound to the main looper, so listener calls posted from worker threads run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared on disconnect or dispose. It is read through
	 * serviceOrThrow, so a lost service becomes an IabException rather than a null dereference.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	private boolean mSubscriptionsSupported = false;
	/**
	 * Name of the running asynchronous operation, or null when none is running. It guards against
	 * overlapping inventory, purchase and consume calls.
	 */
	private String mAsyncOperation = null;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Activity activity, String base64PublicKey, OnCatchNullListener catchNullListener) {
		mContext = activity.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mCatchNullListener = catchNullListener;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * 課金サービスにバインドし、アプリ内課金の対応を確認する
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					String packageName = mContext.getPackageName();
					// Support for one-time items is required for success. Subscription support is
					// checked only after that and merely sets mSubscriptionsSupported, so a device
					// without subscriptions still reports setup success.
					int response = serviceOrThrow().isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error checking for billing v3 support.");
					} else {
						mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (Exception e) {
					// Any failure, including a missing service or a remote error, is turned into a
					// result by failure instead of escaping the callback, so the listener is still
					// called.
					result = failure(e);
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is cleared and the connection is kept, so later calls
				// fail through serviceOrThrow. If the system reconnects, onServiceConnected runs
				// again and calls the setup listener again.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package means only that app's billing service
		// can receive the bind.
		serviceIntent.setPackage("com.android.vending");
		// When binding is refused, the connection is discarded so dispose will not unbind it, and
		// the listener is told at once with BILLING_UNAVAILABLE (3).
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinding happens only for a connection that bindService accepted. All other state is
		// reset regardless, so a second dispose call does nothing further.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void flagStartAsync(String operation) {
		// For example, calling consumeAsync while an inventory query is still running throws, with
		// both operation names in the message, before any thread is started.
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Owned purchases are loaded first because querySkuDetails asks for details of
					// their SKUs. Any exception ends the query, and the partly filled inventory is
					// still passed to the listener with a failure result.
					queryPurchases(inv);
					if (querySkuDetails) {
						querySkuDetails(inv, moreSkus);
					}
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (Exception e) {
					result = failure(e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// The mark is cleared before the listener runs, so the listener may start
						// the next operation, such as consuming a purchase it has just found.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private void queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		// The service returns owned items in pages. Each response's continuation token is sent
		// back with the next call until it is null or empty, and every page adds into the same
		// inventory.
		do {
			Bundle ownedItems = serviceOrThrow().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// An item whose signature does not verify is logged and left out, so the inventory
				// holds only verified purchases while the query as a whole still succeeds.
				if (Security.verify(mSignatureBase64, purchaseData, signature)) {
					inv.addPurchase(new Purchase(purchaseData, signature));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
	}

	private void querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
		// The SKU list starts from the owned items and adds each extra SKU not already present.
		// For owned [a] and extras [a, b], the request is [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// With nothing owned and no extras, the service is not called and the inventory keeps no
		// details.
		if (skuList.isEmpty()) {
			return;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = serviceOrThrow().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		// A non-zero response takes precedence over the list check. Only an OK response without a
		// DETAILS_LIST is treated as a malformed bundle.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error refreshing inventory (querying prices of items).");
		} else if (details == null) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
		}
		for (String json : details) {
			inv.addSkuDetails(new SkuDetails(json));
		}
	}

	/**
	 * Google Play の購入画面を起動する。結果は handleActivityResult に渡される。
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// After a successful launch the mark stays set and is cleared in handleActivityResult.
		// Each early exit below clears it here instead.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = serviceOrThrow().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The activity's result for this request code must be forwarded to
			// handleActivityResult, which completes the flow.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(failure(e), null);
		}
	}

	/**
	 * 購入画面の結果を処理する
	 *
	 * @return この requestCode の購入フローを処理した場合 true
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results arriving when no purchase is pending, are
		// left for other handlers by returning false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener is taken and cleared before reporting, so a second result for the same code
		// is ignored, and the mark is freed before the listener runs.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		// Checks run in order: cancel, missing data, unexpected result code, Play's own response
		// code, then signature. A RESULT_CANCELED with null data therefore reports USER_CANCELLED,
		// not a bad response.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else {
			// A missing RESPONSE_CODE extra counts as OK, as in getResponseCode.
			int responseCode = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
			} else if (!Security.verify(mSignatureBase64, purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + data.getStringExtra("productId")), null);
			} else {
				try {
					// The Purchase constructor throws JSONException on malformed JSON, which turns
					// an otherwise verified result into a BAD_RESPONSE failure.
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
				} catch (Exception e) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				}
			}
		}
		return true;
	}

	/**
	 * This single-purchase form wraps the purchase in a one-element list and hands the caller the
	 * first result back.
	 */
	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another on the worker thread, each with its
				// result at the same position, so one failure does not stop the rest.
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			String token = purchase.getToken();
			// A purchase without a token is not sent to the service and yields MISSING_TOKEN for
			// that item. Purchase stores an empty string when neither token field exists, so such
			// purchases land here.
			if (token == null || token.length() == 0) {
				return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
			}
			int response = serviceOrThrow().consumePurchase(API_VERSION, mContext.getPackageName(), token);
			// The service's response code is passed through unchanged, so any non-zero Play code
			// becomes a failed IabResult.
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		} catch (Exception e) {
			return failure(e);
		}
	}

	private IInAppBillingService serviceOrThrow() throws IabException {
		// The field is read into a local once, so a concurrent onServiceDisconnected cannot null
		// it between the check and the return.
		IInAppBillingService service = mService;
		if (service == null) {
			// The listener call is posted to the main looper, so it runs on the UI thread even
			// when the missing service was found on a worker thread. The caller still gets an
			// IabException with SERVICE_GONE (-1008).
			if (mCatchNullListener != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCatchNullListener.onCatchNull();
					}
				});
			}
			throw new IabException(IABHELPER_SERVICE_GONE, "Billing service is not connected.");
		}
		return service;
	}

	/**
	 * An IabException keeps its own response and message, and send-intent and remote errors get
	 * their dedicated codes. Anything else, such as a JSONException, becomes BAD_RESPONSE (-1002).
	 */
	private static IabResult failure(Exception e) {
		if (e instanceof IabException) {
			return new IabResult(((IabException) e).response, e.getMessage());
		} else if (e instanceof android.content.IntentSender.SendIntentException) {
			return new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} else if (e instanceof android.os.RemoteException) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
		}
		return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: " + e);
	}

	private static int getResponseCode(Bundle bundle) {
		// A missing bundle or key counts as OK, and a value of any Number type is narrowed to int,
		// so a Long 7 gives 7. Any other type yields BAD_RESPONSE.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Number) {
			return ((Number) code).intValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	private static class IabException extends Exception {
		final int response;

		IabException(int response, String message) {
			super(message);
			this.response = response;
		}
	}
}
