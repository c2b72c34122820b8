/*
 * Holds the product id, type, price, title and description parsed from one item-details JSON
 * string. IabHelper builds one of these for each DETAILS_LIST entry.
 */
package jp.torrevia.neptune.plugin.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play のアイテム詳細。JSON.encode で getter の値がそのまま出力される。
 */
public class SkuDetails {
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	/**
	 * Malformed JSON throws JSONException, which ends the inventory query with a failure. Absent
	 * fields become empty strings.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		mSku = json.optString("productId");
		mType = json.optString("type");
		mPrice = json.optString("price");
		mTitle = json.optString("title");
		mDescription = json.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
