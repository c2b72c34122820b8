/*
 * Robolectric tests that drive AuMarketHelper as Unity would. Each call is expected to answer with
 * a JSON message sent to the named Unity object, which the tests read back through Await.message.
 * setUp clears the recorded messages, starts MainActivity and consumes the init callback, so each
 * test begins with an empty queue.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AuMarketHelperTest {
    private AuMarketHelper helper;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        helper = new AuMarketHelper();
        helper.Init("AuMarket");
        // Init answers with an empty message, which is consumed here so it does not interfere with
        // the tests.
        assertEquals("", Await.message("AuMarket", "CallbackInit"));
    }

    private int resultCode(String method) throws Exception {
        return new JSONObject(Await.message("AuMarket", method)).getInt("resultCode");
    }

    @Test
    public void initWithoutNameSendsNothing() {
        // A null object name must produce no message at all.
        new AuMarketHelper().Init(null);
        Await.until(() -> true);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void unpaidClientAnswersEachCall() throws Exception {
        // Before Bind, confirmReceipt must report RESULT_NOT_BOUND. After Bind returns code 0, the
        // calls report the no-receipt, not-purchased and not-owned codes for an item that was
        // never bought.
        helper.confirmReceipt("item1");
        assertEquals(ALMLClient.RESULT_NOT_BOUND, resultCode("CallbackConfirmReceipt"));
        helper.Bind();
        assertEquals(0, resultCode("CallbackBind"));
        helper.confirmReceipt("item1");
        JSONObject confirm = new JSONObject(Await.message("AuMarket", "CallbackConfirmReceipt"));
        assertEquals(ALMLClient.RESULT_NO_RECEIPT, confirm.getInt("resultCode"));
        assertEquals("", confirm.getString("receipt"));
        helper.issueReceipt("item1");
        assertEquals(ALMLClient.RESULT_NOT_PURCHASED, resultCode("CallbackIssueReceipt"));
        helper.invalidateItem("item1");
        assertEquals(ALMLClient.RESULT_NOT_OWNED, resultCode("CallbackInvalidateItem"));
        // Null item ids are expected to send nothing, which the final isEmpty check confirms.
        helper.issueReceipt(null);
        helper.invalidateItem(null);
        // After Unbind, the client again reports RESULT_NOT_BOUND.
        helper.Unbind();
        helper.confirmReceipt("item1");
        assertEquals(ALMLClient.RESULT_NOT_BOUND, resultCode("CallbackConfirmReceipt"));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void receiptThatFailsTheSignatureCheckIsDropped() throws Exception {
        // The client is replaced by a stub whose confirmReceipt reports success at once, with a
        // receipt JSON and a signature that does not verify against the embedded key.
        helper.mALMLClient = new ALMLClient(null) {
            @Override
            public int confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String drawingCode, String priceCode, int pageNo) {
                callback.onConfirmReceiptResult(0, "{\"itemId\":\"" + itemId + "\"}", "c2lnbmF0dXJl", null);
                return 0;
            }
        };
        helper.confirmReceipt("item1");
        JSONObject message = new JSONObject(Await.message("AuMarket", "CallbackConfirmReceipt"));
        // The helper is expected to turn the failed check into -99 and blank both the receipt and
        // the signature, instead of passing the unverified data on.
        assertEquals(-99, message.getInt("resultCode"));
        assertEquals("", message.getString("receipt"));
        assertEquals("", message.getString("signature"));
        assertFalse(ALMLManager.getInstance().checkSignatureReceipt("{}", "c2lnbmF0dXJl"));
    }
}
