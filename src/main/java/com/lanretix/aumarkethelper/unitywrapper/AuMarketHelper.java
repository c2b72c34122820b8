/*
 * Bridges a Unity game to an ALML client. Every result goes back as a hand-built JSON string, sent
 * through UnityPlayer.UnitySendMessage to a named method on the object given to Init. Init must
 * run first: its UI-thread task fetches the ALMLManager singleton and its client, and Bind and the
 * receipt methods use those fields without a null check. Confirm, issue and invalidate requests
 * all share one callback object. On success it checks the receipt signature, and it reports a bad
 * signature or any exception as result code -99.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AuMarketHelper {

	/**
	 * Name of the Unity object that receives every callback message; set only when Init gets a
	 * non-null name.
	 */
	private String mGameObject;
	/**
	 * Sent as the package argument of every ALML receipt call.
	 */
	final String package_name = "jp.co.torrevia.ElementalStory";   //パッケージ名
	protected ALMLClient	mALMLClient;
	protected ALMLManager	mAlmlMng;
	/** データアクセス中ダイアログ */
    protected static ProgressDialog mProgressDlg	= null;
	boolean invalidBeforeBuy;

	private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback(){

		@Override
		public void onConfirmReceiptResult(int resultCode, String strReceipt,
				String strSignature, Map<String, Object> mapExtends) {

            // These start empty, so the message always has string fields, even after an exception.
            String strTmpReceipt = "";
            String strTmpSignature = "";
			try {
				if ( resultCode == 0 ) {
					// A success code is kept only if the manager's signature check passes;
					// otherwise the code becomes -99 and both fields stay empty.
					if (!mAlmlMng.checkSignatureReceipt(strReceipt, strSignature)) {
						// 改竄されている
		                resultCode = -99;
		                strTmpReceipt = "";
		                strTmpSignature = "";
					}
					else {
						// Escapes each double quote so the receipt fits inside the quoted JSON
						// field, e.g. a"b becomes a\"b; the signature is not escaped.
						strTmpReceipt = strReceipt.replaceAll("\"", "\\\\\"");
						strTmpSignature = strSignature;
					}
				}
				else {
					// On failure codes, the receipt and signature are still passed through, and
					// null becomes an empty string.
					strTmpReceipt = strReceipt != null ? strReceipt.replaceAll("\"", "\\\\\"") : "";
					strTmpSignature = strSignature != null ? strSignature : "";
				}
			}catch (Exception e) {
				System.err.println(e);
	            resultCode = -99;
			}
			// Built by concatenation, e.g. {"resultCode":-99,"receipt":"","signature":""} for a
			// failed signature check.
			String message = "{" +
					"\"resultCode\":" + resultCode + "," +
					"\"receipt\":\"" + strTmpReceipt + "\"," +
					"\"signature\":\"" + strTmpSignature + "\"" +
			"}";

            UnityPlayer.UnitySendMessage(mGameObject,  "CallbackConfirmReceipt", message);

		}

		@Override
		public void onIssueReceiptResult(int resultCode, String strReceipt,
				String strSignature, Map<String, Object> mapExtends) {

            String strTmpReceipt = "";
            String strTmpSignature = "";
			try {
				if ( resultCode == 0 ) {
					if (!mAlmlMng.checkSignatureReceipt(strReceipt, strSignature)) {
						// 改竄されている
		                resultCode = -99;
		                strTmpReceipt = "";
		                strTmpSignature = "";
					}
					else {
						strTmpReceipt = strReceipt.replaceAll("\"", "\\\\\"");
						strTmpSignature = strSignature;
					}
				}
				else {
					strTmpReceipt = strReceipt != null ? strReceipt.replaceAll("\"", "\\\\\"") : "";
					strTmpSignature = strSignature != null ? strSignature : "";
				}
			}catch (Exception e) {
				System.err.println(e);
	            resultCode = -99;
			}
			String message = "{" +
					"\"resultCode\":" + resultCode + "," +
					"\"receipt\":\"" + strTmpReceipt + "\"," +
					"\"signature\":\"" + strTmpSignature + "\"" +
			"}";

            // Same handling as the confirm callback, but delivered to CallbackIssueReceipt.
            UnityPlayer.UnitySendMessage(mGameObject,  "CallbackIssueReceipt", message);

		}

		@Override
		public void onInvalidateItemResult(int resultCode,
				Map<String, Object> mapExtends) {

			// Only the result code is forwarded; mapExtends is dropped.
			String message = "{" +
					"\"resultCode\":" + resultCode +
			"}";
			
            UnityPlayer.UnitySendMessage(mGameObject,  "CallbackInvalidateItem", message);
		}

		// Receipt update results are not forwarded to Unity.
		@Override
		public void onUpdateReceiptResult(int resultCode, String strReceipt,
				String strSignature, Map<String, Object> mapExtends) {

		}
	};

	public void Init(String gameObject) {

		// A null name is only logged: nothing is set up and CallbackInit is never sent.
		if (gameObject == null) {
			System.err.println("gameObject is null"); 
		}
		else {
			mGameObject = gameObject;

			final Activity activity = UnityPlayer.currentActivity;

			// Setup runs later on the UI thread, so Init returns before the manager fields exist;
			// CallbackInit marks completion.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mAlmlMng = ALMLManager.getInstance();

					mAlmlMng.setContext(activity);

					mALMLClient = mAlmlMng.getALMLClient();

					String message = "";
					
	                UnityPlayer.UnitySendMessage(mGameObject,  "CallbackInit", message);
				}
			});
		}
	}

	/**
	 * Binds on the caller's thread and reports the result as {"resultCode":n} to CallbackBind.
	 */
	public void Bind() {

		int resultCode = mAlmlMng.exeBind();

		String message = "{\"resultCode\":" + resultCode	+ "}";
		
        UnityPlayer.UnitySendMessage(mGameObject,  "CallbackBind", message);
	}

	public void Unbind() {
		// Skipped when Init's setup has not run yet.
		if(mAlmlMng != null)
			mAlmlMng.exeUnbind();
	}

	public void confirmReceipt(String itemid) {

		// A null id becomes an empty string; drawing and price codes are empty and the page is
		// always 1.
		String strItemId = itemid == null ? "" : itemid;
		String strDrawingCode = "";
		String strPriceCode = "";
		int nPageNo = 1;
		
		mALMLClient.confirmReceipt(package_name, mItemReceiptCallback, strItemId, strDrawingCode, strPriceCode, nPageNo);
		
	}

	public void issueReceipt(String itemid) {

		// A null id is only logged, so Unity receives no callback for that request.
		if (itemid == null) {
			System.err.println("itemId is null"); 
		}
		else {
			mALMLClient.issueReceipt(
					package_name,
					mItemReceiptCallback, itemid, "", "");
		}

	}

	public void invalidateItem(String itemid) {

		if (itemid == null) {
			System.err.println("itemId is null"); 
		}
		else {
			mALMLClient.invalidateItem(
					package_name,mItemReceiptCallback, itemid, "", "");
		}
	}
}
