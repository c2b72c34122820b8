package jp.torrevia.neptune.plugin.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.torrevia.neptune.plugin.etc.NPDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewController {

		// 外部ブラウザで開くURLを識別するプレフィックス
		private final static String EXTERNAL_BROWSER_HOOK_KEY = "extbrowseropen:";
	 
		private Activity mActivity = null;
		/**
		 * Static, so the frame is shared by every instance of this class; destroy sets it to null
		 * and openWebView replaces it when it builds a new WebView.
		 */
		private static FrameLayout layout = null;
		private WebView mWebView = null;
		private ProgressBar mProgress = null;
		private static final String TAG = WebViewController.class.getSimpleName();
		/**
		 * Load state read through the getters: loadUrl resets it to false and "error",
		 * onReceivedError sets finished with "error", and onPageFinished sets finished with
		 * "success" unless it is clearing a pending error.
		 */
		private boolean mIsLoadFinished = false;
		private String mIsLoadSuccess = "error";
		private String mAppVersion = null;
		private String mGuid = null;
		private String mOsType = null;
		private String mCountryCode = null;
		/**
		 * Frame position and size in pixels, set by setPosition and read only when openWebView
		 * builds the views, so later changes show only after destroy and a new openWebView.
		 */
		private int mX = 0;
	    private int mY = 0;
	    private int mWidth = 0;
	    private int mHeight = 0;
	   
	    /**
	     * Must run before openWebView, which builds its views from mActivity; the version, guid,
	     * OS type and country code stored here are the values loadUrl later sends as headers.
	     */
	    public void init(String guid , String osType , Activity activity) {
			this.mActivity = activity;
            this.mAppVersion = NPDevice.getVersion(activity);
    		this.mGuid = guid;
    		this.mOsType = osType;
    		mCountryCode = NPDevice.getCountryCode();
		}

		/**
		 * Does nothing unless a WebView exists. mActivity and the header values from init are kept,
		 * so isInitialized stays true and the next openWebView builds fresh views that send them.
		 */
		public void destroy(){
			// The frame is detached from its parent before the WebView is destroyed, and all three
			// references are cleared so the null checks in the other methods treat the controller
			// as closed.
			if(mWebView != null){
		        layout.removeAllViews();
		        ((ViewGroup) layout.getParent()).removeView(layout);
		        mWebView.destroy();
		        layout = null;
		        mWebView = null;
		        mProgress = null;
		    } 
		}
		
		@SuppressLint("SetJavaScriptEnabled") 
		private void loadUrl(String url, String param , String header){
			if (mWebView != null) {
				mIsLoadFinished = false;
				mIsLoadSuccess = "error";
	            if (!TextUtils.isEmpty(param)) {
	                url += "/?" + param;
	            }

	            Map<String, String> extraHeaders = new HashMap<String, String>();
	            
                if (!TextUtils.isEmpty(mAppVersion)) {
                   extraHeaders.put("X-AppVer", mAppVersion);
                }

                if (!TextUtils.isEmpty(mGuid)) {
                   extraHeaders.put("x-guid", mGuid);
                }
                if (!TextUtils.isEmpty(mOsType)) {
                   extraHeaders.put("x-ostype", mOsType);
                }

                if (!TextUtils.isEmpty(mCountryCode)) {
                    extraHeaders.put("country_code", mCountryCode);
                }
                if (!TextUtils.isEmpty(header)) {
                    extraHeaders.put("Authorization", header);
                }
	            mWebView.loadUrl(url ,extraHeaders);
	        } else {
	        	Log.i(TAG, "loadUrl is null");
	        }
		}
		
		/**
		 * Builds the views only when no WebView exists; on later calls isHidden and
		 * isProgressHidden are ignored and only the new URL is loaded into the existing view.
		 */
		@SuppressLint("SetJavaScriptEnabled") 
		public void openWebView( final String url , final String header, final String param,final boolean isHidden, boolean isProgressHidden){
	        if(mWebView == null){
	        	layout = new FrameLayout(mActivity);
	            // NO_GRAVITY with top and left margins places the frame at (mX, mY) with the size
	            // from setPosition.
	            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.NO_GRAVITY);
	    		layoutParams.setMargins(mX, mY, 0, 0);
	    		mActivity.addContentView(layout, layoutParams);
	    		layout.setLayoutParams(layoutParams);
	    		layout.setFocusable(true);
	    		layout.setFocusableInTouchMode(true);
	    		
	    		mWebView = new WebView(mActivity);
	    		// Called only once the WebView exists, since setBackgroundTransparent uses
	    		// mWebView without a null check.
	    		setBackgroundTransparent();
	            layout.addView(mWebView);
	            
	            // Both the frame and the WebView are set, the same pair that isHiddenWebView
	            // changes later.
	            if(isHidden){
	            	layout.setVisibility(View.GONE);
		            mWebView.setVisibility(View.GONE);
	    		}else{
		    		layout.setVisibility(View.VISIBLE);
		            mWebView.setVisibility(View.VISIBLE);
	    		}
	            
	            // ＪＳを受け付ける
	            WebSettings webSettings = mWebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDefaultTextEncodingName("utf-8");

	            // The client is a field, so every WebView built by this instance shares its
	            // hasError flag.
	            mWebView.setWebViewClient(mWebViewClient);

	            // mProgress stays null when the spinner is not wanted, which is why the progress
	            // callback checks it before each use.
	            if (!isProgressHidden) {
          		// プログレス
		            mProgress = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleSmall);
		            layout.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		            mProgress.setMax(100);
		            mProgress.setVisibility(ProgressBar.GONE);
	            }
				
	            // Chromeクライアント設置
	            mWebView.setWebChromeClient(new WebChromeClient()
	            {
	                // プログレス更新
	                public void onProgressChanged(WebView view, int newProgress)
	                {
	                    // Below 100 the spinner is shown with the current value; at 100 the page
	                    // is done and the spinner is hidden again.
	                    if (newProgress < 100)
	                    {
	                        if (mProgress != null) {
	                            mProgress.setVisibility(ProgressBar.VISIBLE);
	                            mProgress.setProgress(newProgress);
	                        }
	                    }
	                    else
	                    {
		                    if (mProgress != null) {
		                        mProgress.setVisibility(ProgressBar.GONE);
		                    }
	                    }
	                }

					});
	            
	        }
	
	        // Runs on every call, whether or not the views were just built.
	        loadUrl(url , param , header);
		}
	
		/**
		 * Decides for each URL whether to handle it here or let the WebView load it, and reports
		 * errors, page starts and finishes to Unity.
		 */
		private WebViewClient mWebViewClient = new WebViewClient()
		{

			// Set by onReceivedError and cleared by whichever of onPageStarted or onPageFinished
			// runs next, which then skips its own message; onPageFinished also leaves the flags at
			// the error values.
			boolean hasError = false;

			// 与えられたURLを、このwebviewで直接開く場合はfalse。それ以外はtrue
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// スキームがneptune形式の場合は、パラメータをUnityへ送って読み込みを止める
				if(url.startsWith("neptune://")){
					try {
						JSONObject jsonData = null;
						String[] stArr = url.split("\\?\\?\\?");

						// おかしな形式の場合はJSONをnullとさせる。
						if(stArr.length >= 2 && stArr[1] != null){
							String[] params = stArr[1].split("\\&\\&\\&");
							if (params.length > 0) {
								jsonData = new JSONObject();
								for (String part : params) {
									String[] st = part.split("\\=\\=\\=");
									// Pieces without "===" are dropped and anything after a second
									// "===" is ignored, so "c" is skipped and "a===1===2" gives
									// a:1.
									if (st.length >= 2) {
										jsonData.put(st[0], st[1]);
									}
								}
							}
						}else{
							Log.i(TAG, "Parse Error :" + url);
						}
						// Without "???", or with nothing after it, jsonData stays null and "{}" is
						// sent.
						String sendString = "{}";

						if(jsonData == null){
							sendString = "{}";
						}else {
							sendString = jsonData.toString();
						}

						UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", sendString);
					} catch (JSONException e) {
						Log.i(TAG, "Parse Error :" + url);
					}
					mWebView.stopLoading();
					return true;
				}
				if(url.startsWith(EXTERNAL_BROWSER_HOOK_KEY)) {
					String loadUrl = url.replace(EXTERNAL_BROWSER_HOOK_KEY, "");
					mWebView.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
					mActivity.startActivity(intent);
					return true;
				}
				
				// 外部描画許可リストにぶつかった場合、ブラウザに飛ばすようにするハック。
				for(String stargetUrl: NPWebView.getExternalBrowserUrlList()) {
					// Prefix match against the list from NPWebView; the first match is handed to
					// an ACTION_VIEW intent and the WebView stops loading it.
					if(url.startsWith(stargetUrl)) { 
						// ここに到着した時点では通信をやめる。この後Intentを使ってブラウザでloadUrl.
						mWebView.stopLoading();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mActivity.startActivity(intent);
						return true;
					}
				}

				// Any other URL is reported to Unity as {"OpenWebView": url} and, because false is
				// returned, loaded by this WebView itself.
				try {
					JSONObject json = new JSONObject();
					json.put("OpenWebView", url);
					UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mIsLoadSuccess = "error";
				mIsLoadFinished = true;
				hasError = true;

				if (failingUrl.startsWith("neptune://") == false) {
					try {
						JSONObject jsonData = new JSONObject();
						jsonData.put("Tag", "Error");
						jsonData.put("Code", String.valueOf(errorCode));
						jsonData.put("Description", description);
						UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", jsonData.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (hasError) {
					hasError = false;
				} else {
					mIsLoadSuccess = "success";
					mIsLoadFinished = true;

					// neptune形式のURLの場合は通知しない
					if (url.startsWith("neptune://") == false) {
						UnityPlayer.UnitySendMessage("_webViewReceiver", "OnPageFinished", url);
					}
				}
			}

			// Sends the URL to Unity's onPageStarted unless an error is pending, in which case
			// only the flag is cleared.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (hasError) {
					hasError = false;
				} else {
					UnityPlayer.UnitySendMessage("_webViewReceiver", "onPageStarted", url);
				}
			}

		};
		 
		/**
		 * Unlike loadUrl, does not reset the load flags; they keep their old values until the
		 * client callbacks update them.
		 */
		public void reLoad() {
            if(mWebView != null){
                mWebView.reload();
            }
        }

        /**
         * Only stores the values; they take effect when openWebView next builds the views.
         */
        public void setPosition(int x, int y, int width, int height) {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }
		
		/**
		 * True once onPageFinished or onReceivedError has set it for the current load; loadUrl
		 * sets it back to false.
		 */
		public boolean getIsLoadFinished() {
			return mIsLoadFinished;
		}
		
		/**
		 * Returns "error" or "success"; it is "error" while a load is still running, since loadUrl
		 * starts from that value.
		 */
		public String getIsLoadSuccess() {
			return mIsLoadSuccess;
		}
		
		/**
		 * Acts only while a WebView exists; the frame's visibility decides whether anything
		 * changes, and a request matching the current state only logs.
		 */
		public void isHiddenWebView(boolean isHidden){
			if(mWebView != null){
				if (isHidden) {
					if (layout.getVisibility() != View.GONE){
						layout.setVisibility(View.GONE);
						mWebView.setVisibility(View.GONE);

					} else {
					  Log.i(TAG, "WebView already hidden");
		        }
				} else {
					if (layout.getVisibility() != View.VISIBLE){
						layout.setVisibility(View.VISIBLE);
						mWebView.setVisibility(View.VISIBLE);
					} else {
						Log.i(TAG, "WebView already open");
					}
				}
			}

		}
		
		/**
		 * True once init has stored a non-null activity.
		 */
		public boolean isInitialized(){
			return mActivity != null;
		}

		/**
		 * Passing true clears the disk cache files as well as the memory cache.
		 */
		public void cleanCache(){
        	if(mWebView != null){
        		mWebView.clearCache(true);
        	}
        }

		/**
		 * Returns true only when there was a forward entry and goForward was called; false when no
		 * WebView exists or the history has no next page.
		 */
		public boolean openNextPage() {
			if(mWebView != null){
				if (mWebView.canGoForward()) {
					mWebView.goForward();
					return true;
				}
				Log.i("WebViewController", "goForward false");
			}
			return false;
		}

		/**
		 * Works like openNextPage, moving back in the history instead.
		 */
		public boolean openPrevPage() {
			if(mWebView != null){
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
				Log.i("WebViewController", "canGoBack false");
			}
			return false;
		}

		/*
		 * 背景色の変更
		 */
		public void setBackgroundColor(int alpha, int red, int green, int blue) {
			// Ignored until openWebView has built the WebView.
			if (mWebView != null) {
				// All four values zero is taken as a request for transparency, so (0,0,0,0) takes
				// the same path as the initial setup, while (128,255,0,0) gives half-transparent
				// red.
				if(alpha == 0 && red == 0 && green == 0 && blue == 0){
					setBackgroundTransparent();
				}else{
					mWebView.setBackgroundColor(Color.argb(alpha, red, green, blue));
				}
			}
		}
		
		/*
		 * 背景色を透過にするための必要な設定
		 */
		private void setBackgroundTransparent() {
			// Requires a non-null mWebView; both callers in this class ensure it.
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}
