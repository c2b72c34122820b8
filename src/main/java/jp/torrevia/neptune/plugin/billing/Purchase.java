/*
 * Parses one purchase JSON string from Google Play and keeps it together with its signature. The
 * constructor throws JSONException for malformed JSON.
 */
package jp.torrevia.neptune.plugin.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の購入情報 (購入 JSON とその署名)
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = json.optString("productId");
		mDeveloperPayload = json.optString("developerPayload");
		// Missing fields become empty strings through optString. The token is read from "token",
		// otherwise from "purchaseToken", and is empty when both are absent, which consume reports
		// as a missing token.
		mToken = json.optString("token", json.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
