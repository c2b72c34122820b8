/*
 * Exercises the static NPWebView plugin. setUp gives it a fresh WebViewController, initialises it
 * with a guid and OS type, sets a 300x400 frame and loads a page, then waits until the WebView is
 * in the content view. Tests reach the plugin's WebViewClient through ShadowWebView, call its page
 * and link callbacks directly, and read what Unity receives on "_webViewReceiver". The
 * external-browser URL is static plugin state, so it is cleared before each test and again right
 * after the test that sets it.
 */
package jp.torrevia.neptune.plugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NPWebViewTest {
    private static final String RECEIVER = "_webViewReceiver";
    private MainActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        NPWebView.clearExternalBrowserUrl();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replaces the controller held in a static field, so nothing from the previous test's web
        // view carries over.
        NPWebView.mWebViewController = new WebViewController();
        NPWebView.init("guid-1", 2, activity);
        NPWebView.setPosition(10, 20, 300, 400, activity);
        NPWebView.loadUrl("http://127.0.0.1/news", "token", "page=2", activity);
        // The view does not appear at once, so the main looper is run until it shows up in the
        // content view.
        Await.until(() -> Await.find(activity.findViewById(android.R.id.content), WebView.class) != null);
    }

    private WebView webView() {
        return Await.find(activity.findViewById(android.R.id.content), WebView.class);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    @Test
    public void loadUrlSendsHeadersAndParam() {
        ShadowWebView shadow = shadowOf(webView());
        assertEquals("http://127.0.0.1/news/?page=2", shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // "guid-1" and "2" come from init and Authorization from loadUrl's token; country_code is
        // only checked for presence.
        assertEquals("1.0", headers.get("X-AppVer"));
        assertEquals("guid-1", headers.get("x-guid"));
        assertEquals("2", headers.get("x-ostype"));
        assertEquals("token", headers.get("Authorization"));
        assertTrue(headers.containsKey("country_code"));
        // The width given to setPosition lands on the WebView's parent, not on the WebView itself.
        assertEquals(300, ((View) webView().getParent()).getLayoutParams().width);
    }

    @Test
    public void pageEventsReachUnity() {
        // Until onPageFinished runs, the load counts as unfinished.
        assertFalse(NPWebView.getIsLoadFinished());
        client().onPageStarted(webView(), "http://127.0.0.1/news", null);
        assertEquals("http://127.0.0.1/news", Await.message(RECEIVER, "onPageStarted"));
        client().onPageFinished(webView(), "http://127.0.0.1/news");
        assertEquals("http://127.0.0.1/news", Await.message(RECEIVER, "OnPageFinished"));
        assertTrue(NPWebView.getIsLoadFinished());
        assertEquals("success", NPWebView.getIsLoadSuccess());

        // The error code -2 is kept, so the next onPageFinished reports it as a "receiver" JSON
        // with "Code":"-2".
        client().onReceivedError(webView(), -2, "host lookup", "http://127.0.0.1/gone");
        assertEquals("error", NPWebView.getIsLoadSuccess());
        client().onPageFinished(webView(), "http://127.0.0.1/gone");
        assertTrue(Await.message(RECEIVER, "receiver").contains("\"Code\":\"-2\""));
        // Await.message removes each line it returns, so an empty list proves nothing else was
        // sent, not even an OnPageFinished for the failed URL.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void linksAreRoutedByScheme() throws Exception {
        // Returning true keeps the WebView from loading the link. The part after "???" is split on
        // "&&&" and "===", which gives item=gem and count=3 in the JSON sent to Unity.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "neptune://buy???item===gem&&&count===3"));
        JSONObject params = new JSONObject(Await.message(RECEIVER, "receiver"));
        assertEquals("gem", params.getString("item"));
        assertEquals("3", params.getString("count"));

        // The "extbrowseropen:" prefix is cut off and the rest is opened with ACTION_VIEW outside
        // the app.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "extbrowseropen:https://help.example/faq"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example/faq", browser.getDataString());

        NPWebView.setExternalBrowserUrl("https://shop.example/");
        // Any URL that starts with the stored external-browser URL also goes to the outside
        // browser.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "https://shop.example/item/1"));
        assertEquals("https://shop.example/item/1", shadowOf(activity).getNextStartedActivity().getDataString());
        NPWebView.clearExternalBrowserUrl();

        // With no external-browser URL set, an ordinary link returns false so the WebView loads it
        // itself. Unity gets the link under "OpenWebView", and no activity starts.
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://shop.example/item/1"));
        assertEquals("https://shop.example/item/1", new JSONObject(Await.message(RECEIVER, "receiver")).getString("OpenWebView"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressBarOnlyWhenAskedFor() {
        assertNull(Await.find((View) webView().getParent(), ProgressBar.class));
        NPWebView.unLoadUrl(activity);
        Await.until(() -> webView() == null);
        // The six-argument loadUrl with true as its last argument is the one that adds a
        // ProgressBar beside the WebView.
        NPWebView.loadUrl("http://127.0.0.1/news", "token", "page=2", activity, false, true);
        Await.until(() -> webView() != null);
        assertNotNull(Await.find((View) webView().getParent(), ProgressBar.class));
    }

    @Test
    public void viewControls() throws Exception {
        WebView webView = webView();
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/b");
        // The back, reload, colour and hide calls are only checked after the wait below has run
        // the main looper.
        NPWebView.openPrevPage(activity);
        NPWebView.reLoadUrl(activity);
        NPWebView.setBackgroundColor(255, 10, 20, 30, activity);
        NPWebView.isHiddenWebView(true, activity);
        // Hiding is checked on the WebView's parent, while showing again is checked on the WebView
        // itself.
        Await.until(() -> ((View) webView.getParent()).getVisibility() == View.GONE);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(Color.argb(255, 10, 20, 30), shadowOf(webView).getBackgroundColor());
        NPWebView.openNextPage(activity);
        NPWebView.isHiddenWebView(false, activity);
        Await.until(() -> webView.getVisibility() == View.VISIBLE);
        // called on Unity's thread, the cache is cleared on the UI thread
        Thread unity = new Thread(NPWebView::cleanCache);
        unity.start();
        unity.join();
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        Await.until(() -> shadowOf(webView).wasClearCacheCalled());

        NPWebView.unLoadUrl(activity);
        Await.until(() -> webView() == null);
        // unLoadUrl removes the view but leaves the plugin initialised.
        assertTrue(NPWebView.isInitialized());
    }

    @Test
    public void webViewActivityClosesOnTheHookUrl() {
        // "/done" is the hook. A finished page whose URL carries it sends OnHookComplete with the
        // full URL and closes the activity; other pages leave it open.
        NPWebView.openWebViewActivity("http://127.0.0.1/login", "/done", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        NpWebViewActivity login = Robolectric.buildActivity(NpWebViewActivity.class, intent).setup().get();
        WebView webView = Await.find(login.findViewById(android.R.id.content), WebView.class);
        assertEquals("http://127.0.0.1/login", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/login");
        assertFalse(login.isFinishing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/done?ok=1");
        assertEquals("http://127.0.0.1/done?ok=1", Await.message(RECEIVER, "OnHookComplete"));
        assertTrue(login.isFinishing());
    }
}
