/*
 * Opens the requested URL in a title-less WebView that fills this activity, with JavaScript on and
 * zoom off. As soon as a finished page's URL contains the hook string, it sends that URL to the
 * Unity object "_webViewReceiver" through OnHookComplete and closes.
 */
package jp.torrevia.neptune.plugin.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class NpWebViewActivity extends Activity {

    private final String HTTP_TWEET_COMPLETE_URL = "http://twitter.com/intent/tweet/complete";
    private final String HTTPS_TWEET_COMPLETE_URL = "https://twitter.com/intent/tweet/complete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("requestUrl");
        final String hookUrl = intent.getStringExtra("hookUrl");

        WebView webview = new WebView(this);
        WebSettings webSettings = webview.getSettings();
        //ズームを無効化
        webSettings.setSupportZoom(false);
        // JavaScriptを有効にする
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDefaultTextEncodingName("utf-8");
        // hookUrlを含むページの読み込み完了時にUnityへ通知して閉じる
        webview.setWebViewClient(
                new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url){
                        // Substring match: a hookUrl of "/done" matches any finished URL
                        // containing "/done", and an empty hookUrl matches every page.
                        if( url.indexOf(hookUrl) != -1 ){
                            UnityPlayer.UnitySendMessage("_webViewReceiver","OnHookComplete",url);
                            finish();
                        }
                    }
                });
        setContentView(webview);
        webview.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
