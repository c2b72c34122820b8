/*
 * Stand-in for au Market's billing client (ALML), not au Market: it answers unpaid. No item has a
 * receipt, nothing is bought and nothing can be invalidated, each with a non-zero result code;
 * every call before bind fails with RESULT_NOT_BOUND.
 */
package com.lanretix.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_BOUND = -1;
    public static final int RESULT_NO_RECEIPT = 1;
    public static final int RESULT_NOT_PURCHASED = 2;
    public static final int RESULT_NOT_OWNED = 3;

    public interface IItemReceiptCallback {
        void onConfirmReceiptResult(int resultCode, String strReceipt, String strSignature, Map<String, Object> mapExtends);

        void onIssueReceiptResult(int resultCode, String strReceipt, String strSignature, Map<String, Object> mapExtends);

        void onInvalidateItemResult(int resultCode, Map<String, Object> mapExtends);

        void onUpdateReceiptResult(int resultCode, String strReceipt, String strSignature, Map<String, Object> mapExtends);
    }

    private final Context mContext;
    private boolean mBound = false;

    public ALMLClient(Context context) {
        mContext = context;
    }

    /**
     * Binding here only checks that a Context was given and contacts no service.
     */
    public int bind() {
        mBound = mContext != null;
        return mBound ? RESULT_OK : RESULT_NOT_BOUND;
    }

    public void unbind() {
        mBound = false;
    }

    private Map<String, Object> extend(String packageName, String itemId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("packageName", packageName);
        map.put("itemId", itemId);
        return map;
    }

    public int confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String drawingCode, String priceCode, int pageNo) {
        int result = mBound ? RESULT_NO_RECEIPT : RESULT_NOT_BOUND;
        callback.onConfirmReceiptResult(result, null, null, extend(packageName, itemId));
        return result;
    }

    public int issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String drawingCode, String priceCode) {
        int result = mBound ? RESULT_NOT_PURCHASED : RESULT_NOT_BOUND;
        callback.onIssueReceiptResult(result, null, null, extend(packageName, itemId));
        return result;
    }

    public int invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String drawingCode, String priceCode) {
        int result = mBound ? RESULT_NOT_OWNED : RESULT_NOT_BOUND;
        callback.onInvalidateItemResult(result, extend(packageName, itemId));
        return result;
    }
}
