/*
 * Runs NPInAppBilling against a billing service bound through the shadow application, with a
 * GameServer taking its order posts. init registers the service for the BIND intent and waits for
 * initFinishReceiver, and buyScreen plays the buy screen for the intent the plugin sends.
 * purchasePaid, postServer and restore each start a step, poll the plugin's static finished flag,
 * then read its status. A purchase therefore passes the buy screen, reaches status 100, and is
 * then posted to the server, whose answer sets the final status, the error code and whether the
 * item is consumed.
 */
package twsonet.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import jp.torrevia.neptune.plugin.billing.NPInAppBilling;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The action the plugin binds to; the shadow application connects it to the service given to
     * init, or refuses it.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private MainActivity activity;
    private PayingBillingService play;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // Reading the error code clears it (unpaidPurchaseIsCancelled shows this), so this call
        // empties whatever an earlier test left behind.
        NPInAppBilling.getErrCode();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new GameServer();
        play = new PayingBillingService(activity);
        play.addProduct("gem100", "$0.99", "100 gems", "A bag of gems");
        play.addProduct("noads", "$2.99", "No ads", "Removes the ads");
    }

    @After
    public void tearDown() {
        // Stops this test's GameServer; setUp makes a new one for each test.
        server.stop();
    }

    private void init(BillingServiceStandIn service, String expected) {
        // bindService for this intent, limited to the com.android.vending package, connects to the
        // given service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), service);
        // The key always comes from play, so a service that signs with its own key fails
        // verification, as the forger test relies on. "activity1" and "&v=1" reappear later in
        // getOauthInfo.
        NPInAppBilling.init(play.publicKey(), server.url("/order"), "activity1", "&v=1", activity);
        assertEquals(expected, Await.message("receiver_", "initFinishReceiver"));
    }

    /** Plays Google Play's buy screen for the buy intent the plugin started, with the stand-in's answer. */
    private void buyScreen(BillingServiceStandIn service) {
        Await.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Sending the request starts the buy activity, and its intent is what the service turns
        // into a result.
        request.send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent data = service.buyResult(buy);
        // A null result comes back as RESULT_CANCELED and anything else as RESULT_OK, both under
        // the request code the plugin chose.
        activity.onActivityResult(request.requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private void purchasePaid(String sku, boolean consumable) {
        NPInAppBilling.purchaseItem(sku, consumable, activity);
        buyScreen(play);
        Await.until(NPInAppBilling::getIsOauthFinished);
        // 100 means the buy screen was passed and the purchase is waiting for the server post.
        assertEquals(100, NPInAppBilling.getPurchaseStatus());
    }

    private void postServer() {
        NPInAppBilling.postServerRequest("auth", "uuid", "guid", "model", activity);
        Await.until(NPInAppBilling::getIsPurchaseFinished);
    }

    private int restore() {
        NPInAppBilling.restoreStart(activity);
        Await.until(NPInAppBilling::getIsRestoreFinished);
        return NPInAppBilling.getRestoreStatus();
    }

    @Test
    public void initReportsSupport() {
        init(play, "true");
        assertTrue(NPInAppBilling.getIsInAppBillingV3Support());
    }

    @Test
    public void unsupportedBillingAnswers400() {
        // Binding fails, so init reports false and every later call ends with 400 and error code
        // "201", restore included.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        NPInAppBilling.init(play.publicKey(), server.url("/order"), "activity1", "", activity);
        assertEquals("false", Await.message("receiver_", "initFinishReceiver"));
        NPInAppBilling.purchaseItem("gem100", true, activity);
        Await.until(NPInAppBilling::getIsOauthFinished);
        assertEquals(400, NPInAppBilling.getPurchaseStatus());
        assertEquals("201", NPInAppBilling.getErrCode());
        NPInAppBilling.getItemDetails(activity);
        Await.until(NPInAppBilling::getIsGetDetailsFinished);
        assertEquals(400, NPInAppBilling.getDetailStatus());
        assertEquals(400, restore());
        assertEquals("201", NPInAppBilling.getErrCode());
    }

    @Test
    public void itemDetailsListKnownSkus() throws Exception {
        init(play, "true");
        NPInAppBilling.setRequestItem("gem100");
        // An SKU the service does not know is left out: two requested items give one detail entry.
        NPInAppBilling.setRequestItem("unknown");
        NPInAppBilling.getItemDetails(activity);
        Await.until(NPInAppBilling::getIsGetDetailsFinished);
        assertEquals(1, NPInAppBilling.getDetailStatus());
        JSONArray details = new JSONArray(NPInAppBilling.getItemDetailsInfo());
        assertEquals(1, details.length());
        assertEquals("gem100", details.getJSONObject(0).getString("sku"));
        assertEquals("$0.99", details.getJSONObject(0).getString("price"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        BillingServiceStandIn unpaid = new BillingServiceStandIn(activity);
        unpaid.addProduct("gem100", "$0.99", "100 gems", "A bag of gems");
        init(unpaid, "true");
        NPInAppBilling.purchaseItem("gem100", true, activity);
        // The plain BillingServiceStandIn answers the buy screen here, and the purchase ends at
        // 402 with error code "101".
        buyScreen(unpaid);
        Await.until(NPInAppBilling::getIsOauthFinished);
        assertEquals(402, NPInAppBilling.getPurchaseStatus());
        assertEquals("101", NPInAppBilling.getErrCode());
        // The error code is cleared once it has been read.
        assertEquals("", NPInAppBilling.getErrCode());
    }

    @Test
    public void unconsumedItemBlocksPurchase() throws Exception {
        play.ownPurchase("gem100", "");
        init(play, "true");
        // gem100 is already owned and not consumed, so buying noads stops at 405 with "104",
        // without any buy screen.
        NPInAppBilling.purchaseItem("noads", false, activity);
        Await.until(NPInAppBilling::getIsOauthFinished);
        assertEquals(405, NPInAppBilling.getPurchaseStatus());
        assertEquals("104", NPInAppBilling.getErrCode());
    }

    @Test
    public void paidPurchaseIsPostedAndConsumed() throws Exception {
        init(play, "true");
        purchasePaid("gem100", true);
        // getOauthInfo is "activityList=" + JSON + "&v=1". The prefix and init's suffix are cut
        // off, and the JSON is keyed by init's "activity1".
        JSONObject activityList = new JSONObject(NPInAppBilling.getOauthInfo().substring("activityList=".length(), NPInAppBilling.getOauthInfo().length() - "&v=1".length()));
        assertEquals("gem100", activityList.getJSONObject("activity1").getString("productId"));
        assertEquals("1", activityList.getJSONObject("activity1").getString("requestType"));

        // server errors map to statuses and error codes
        int[][] answers = {{2, 443, 400}, {3, 442, 401}, {441, 441, 402}};
        for (int[] answer : answers) {
            server.setVenusStatus(answer[0]);
            postServer();
            assertEquals(answer[1], NPInAppBilling.getPurchaseStatus());
            assertEquals(String.valueOf(answer[2]), NPInAppBilling.getErrCode());
        }
        // a body that is not JSON, or none at all
        for (String body : new String[] {"<html>maintenance</html>", ""}) {
            server.setBody(body);
            postServer();
            assertEquals(444, NPInAppBilling.getPurchaseStatus());
            assertEquals("300", NPInAppBilling.getErrCode());
        }
        // None of the failed posts consumed the item.
        assertEquals(1, play.ownedCount());

        server.setBody(null);
        server.setVenusStatus(1);
        // With the body override set to null and venus_status 1, the post succeeds: the purchased
        // info carries venus_status 1 and the consumable is consumed.
        postServer();
        assertEquals(1, NPInAppBilling.getPurchaseStatus());
        assertEquals(1, new JSONObject(NPInAppBilling.getPurchasedInfo()).getInt("venus_status"));
        assertEquals(0, play.ownedCount());
        GameServer.Post post = server.posts.get(server.posts.size() - 1);
        // These header values come from postServerRequest's "auth" and "guid" arguments.
        assertEquals("auth", post.headers.get("authorization"));
        assertEquals("guid", post.headers.get("x-guid"));
    }

    @Test
    public void nonConsumablePurchaseIsKeptAndRestored() throws Exception {
        init(play, "true");
        // Nothing is owned yet, so restore answers 201.
        assertEquals(201, restore());

        purchasePaid("noads", false);
        postServer();
        assertEquals(1, NPInAppBilling.getPurchaseStatus());
        // A non-consumable stays owned after a successful post, and restore then lists it.
        assertEquals(1, play.ownedCount());
        assertEquals(200, restore());
        assertEquals("{\"response\":[\"noads\"]}", NPInAppBilling.getRestoreResponse());
    }

    @Test
    public void retryPostsOwnedItemAndConsumesIt() throws Exception {
        play.ownPurchase("noads", "nonConsumable");
        play.ownPurchase("gem100", "");
        init(play, "true");
        NPInAppBilling.retryServerRequest(activity);
        String params = Await.message("receiver_", "receiver");
        // requestType "2" marks a retry post, where a fresh purchase sent "1".
        assertTrue(params.contains("\"requestType\":\"2\""));
        // the non-consumable owned first is skipped and stays owned
        assertTrue(params.contains("\"productId\":\"gem100\""));
        // an empty answer is an error, and the item stays owned for the next try
        server.setBody("");
        NPInAppBilling.postServerRetryRequest("auth", "uuid", "guid", "model", activity);
        Await.until(NPInAppBilling::getIsRetryFinished);
        assertEquals(444, NPInAppBilling.getRetryStatus());
        assertEquals(2, play.ownedCount());
        server.setBody(null);
        NPInAppBilling.postServerRetryRequest("auth", "uuid", "guid", "model", activity);
        Await.until(NPInAppBilling::getIsRetryFinished);
        // A successful retry consumes gem100 and leaves noads owned.
        assertEquals(1, NPInAppBilling.getRetryStatus());
        assertEquals(1, play.ownedCount());
        NPInAppBilling.retryServerRequest(activity);
        // Nothing is left to retry, so the call finishes with "201" and no post.
        assertEquals("201", Await.message("receiver_", "retryRequestFinish"));
    }

    @Test
    public void consumeOwnedItemsAndDestroy() throws Exception {
        play.ownPurchase("gem100", "");
        play.ownPurchase("noads", "nonConsumable");
        init(play, "true");
        NPInAppBilling.consumeOwnedItems(activity);
        Await.until(NPInAppBilling::getIsConsumeFinish);
        // consumeOwnedItems consumes every owned item, including the one marked "nonConsumable".
        assertTrue(NPInAppBilling.getIsConsumeSuccess());
        assertEquals(0, play.ownedCount());
        NPInAppBilling.purchaseDestroy();
        // purchaseDestroy releases the single billing connection that init made.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void purchaseWithForgedSignatureIsNotAccepted() throws Exception {
        PayingBillingService forger = new PayingBillingService(activity);
        forger.addProduct("noads", "$2.99", "No ads", "Removes the ads");
        forger.ownPurchase("gem100", "");
        init(forger, "true");
        // signed with another key than the one init was given: not in the inventory, so no 405
        NPInAppBilling.purchaseItem("noads", false, activity);
        // The buy intent is still sent, but nothing plays the buy screen, so the purchase never
        // finishes.
        Await.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertFalse(NPInAppBilling.getIsOauthFinished());
    }
}
