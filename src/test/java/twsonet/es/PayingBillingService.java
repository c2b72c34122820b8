package twsonet.es;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

/** Test-only: a billing stand-in whose buy screen pays, signing each purchase with a key pair made here. */
public class PayingBillingService extends BillingServiceStandIn {
    public final KeyPair keys;
    /**
     * Pre-incremented, so the first purchase is order-1 with token-1. Each token is unique within
     * an instance, so own() never replaces an earlier purchase.
     */
    private int mOrders = 0;

    public PayingBillingService(Context context) throws Exception {
        super(context);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh key pair per instance means its signatures verify only against this instance's
        // publicKey().
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    public String publicKey() {
        // The public key's encoded form (X.509), in standard Base64.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Owns a purchase of sku as if it had been bought; returns its JSON and signature. */
    public String[] ownPurchase(String sku, String payload) throws Exception {
        String token = "token-" + (++mOrders);
        // packageName is fixed, and the parent's getPurchases skips purchases whose package
        // differs from the caller's.
        String json = new JSONObject().put("orderId", "order-" + mOrders).put("packageName", "twsonet.es")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        // Signs the UTF-8 bytes of this exact string; the JSON must be passed on unchanged,
        // because rebuilding it could reorder keys and break the signature.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // Once recorded, getPurchases lists the item, and getBuyIntent answers 7 (already owned)
        // to a second buy of the same sku.
        own(token, json, signature);
        return new String[] {json, signature};
    }

    public int ownedCount() {
        // The type is not a filter in the parent's getPurchases, so every owned purchase for this
        // package is counted, including repeats of the same sku.
        return getPurchases(3, "twsonet.es", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
    }

    @Override
    public Intent buyResult(Intent buyIntent) {
        try {
            // Reads the productId and developerPayload that the parent's getBuyIntent put on the
            // buy intent, so the payload comes back to the app unchanged.
            String[] purchase = ownPurchase(buyIntent.getStringExtra("productId"), buyIntent.getStringExtra("developerPayload"));
            return new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        } catch (Exception e) {
            // Any signing failure fails the test instead of being returned as a cancelled buy.
            throw new AssertionError(e);
        }
    }
}
