/*
 * Stand-in for Google Play's in-app billing service, not Google Play: it answers unpaid. It owns
 * no purchases and its buy screen never pays (buyResult gives no purchase, so the buy comes back
 * cancelled). It gives item details only for the products that its host adds to the catalog.
 * The host registers it as the binder for the billing BIND intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    /** sku -> item details JSON */
    private final Map<String, JSONObject> mCatalog = new LinkedHashMap<String, JSONObject>();
    /** purchase token -> {purchase JSON, signature} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** Adds a product of type "inapp" to the catalog. */
    public void addProduct(String sku, String price, String title, String description) throws JSONException {
        mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("title", title).put("description", description));
    }

    /**
     * What the buy screen sends back for a buy intent: the data of a paid purchase, or null when
     * nothing was paid, which the app receives as a cancelled buy. This stand-in never pays.
     */
    public Intent buyResult(Intent buyIntent) {
        return null;
    }

    /** Records a purchase as owned, as the buy screen does once it is paid. */
    protected void own(String token, String purchaseJson, String signature) {
        mOwned.put(token, new String[] {purchaseJson, signature});
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!supported(apiVersion, type) || skus == null) {
            reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return reply;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject item = mCatalog.get(sku);
            if (item != null && item.optString("type").equals(type)) {
                details.add(item.toString());
            }
        }
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!supported(apiVersion, type)) {
            reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else if (!mCatalog.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (getPurchases(apiVersion, packageName, type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku)) {
            reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent(ACTION_BUY).putExtra("packageName", packageName)
                    .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            try {
                JSONObject json = new JSONObject(purchase[0]);
                if (!packageName.equals(json.optString("packageName", packageName))) {
                    continue;
                }
                skus.add(json.getString("productId"));
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            } catch (JSONException e) {
                // a purchase without productId is not listed
            }
        }
        reply.putInt("RESPONSE_CODE", supported(apiVersion, type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return RESULT_DEVELOPER_ERROR;
        }
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
