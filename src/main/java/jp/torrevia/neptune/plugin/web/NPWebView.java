/*
 * Static bridge that Unity calls to drive one shared web view controller. Each view-changing call
 * is posted to the activity's UI thread, while the load-status getters read the controller
 * directly on the caller's thread. It also keeps a list of URLs that Unity fills and clears,
 * exposed through getExternalBrowserUrlList. It can also start a separate activity that closes
 * itself when a hook URL is reached.
 */
package jp.torrevia.neptune.plugin.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.torrevia.neptune.utils.NPCallable;

public class NPWebView {
	private static final String TAG = NPWebView.class.getSimpleName();
	public static WebViewController mWebViewController = new WebViewController();
	// Unity changes the list on its thread while the web view reads it on the UI thread.
	private static List<String> mExternalBrowserUrlList = new CopyOnWriteArrayList<String>();
	public static List<String> getExternalBrowserUrlList(){ return mExternalBrowserUrlList; }

	@NPCallable
	public static void init(final String guid,final int osType,final Activity mActivity) {

		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				// osType reaches the controller as its decimal text, e.g. 1 becomes "1".
				mWebViewController.init(guid,String.valueOf(osType),mActivity);
			}
		});
	}

	@NPCallable
	public static void loadUrl(final String requestUrl,final String header,final String param,final Activity mActivity) {
		// Defaults isHidden and isProgressView to false.
		loadUrl(requestUrl,header,param,mActivity,false,false);
	}

	@NPCallable
	public static void loadUrl(final String requestUrl,final String header,final String param,final Activity mActivity,final boolean isHidden,final boolean isProgressView) {

		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				// The controller receives the inverse of isProgressView as its last argument, so
				// false arrives as true.
				mWebViewController.openWebView(requestUrl, header, param, isHidden, !isProgressView);
			}
		});
	}

	@NPCallable
	public static void unLoadUrl(final Activity mActivity) {

		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				mWebViewController.destroy();
			}
		});
	}

	@NPCallable
	public static void reLoadUrl(final Activity mActivity) {

		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				mWebViewController.reLoad();
			}
		});
	}

	@NPCallable
	public static void setPosition(final int x,final int y,final int width,final int height,final Activity mActivity) {

		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				mWebViewController.setPosition(x,y,width,height);
			}
		});
	}

	@NPCallable
	public static boolean getIsLoadFinished() {

		// Read without posting to the UI thread, so the result is whatever the controller holds at
		// call time.
		return mWebViewController.getIsLoadFinished();
	}
	@NPCallable
	public static String getIsLoadSuccess() {

		return mWebViewController.getIsLoadSuccess();
	}

	/**
	 * Uses UnityPlayer.currentActivity because no activity is passed in.
	 */
	public static void cleanCache(){

		// WebView methods must run on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				mWebViewController.cleanCache();
			}
		});
	}

	public static void isHiddenWebView(final boolean isHidden,final Activity mActivity){

		// A null activity makes this call, and the others below with the same check, do nothing.
		if( mActivity != null ){
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){

					mWebViewController.isHiddenWebView(isHidden);
				}
			});
		}
	}

	public static boolean isInitialized() {

		return mWebViewController.isInitialized();
	}

	public static void openNextPage(final Activity mActivity){

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){

					mWebViewController.openNextPage();
				}
			});
		}
	}

	public static void openPrevPage(final Activity mActivity){

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){

					mWebViewController.openPrevPage();
				}
			});
		}
	}

	public static void setBackgroundColor(final int alpha, final int red, final int green, final int blue,final Activity mActivity){

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){

					mWebViewController.setBackgroundColor( alpha, red, green, blue);
				}
			});
		}
	}

	public static void setExternalBrowserUrl( String url ){

		// Null or empty URLs are logged and skipped; duplicates are kept, since valid URLs are
		// appended without any check.
		if (!TextUtils.isEmpty(url)) {
			if(mExternalBrowserUrlList != null) mExternalBrowserUrlList.add(url);
		} else {
			Log.d(TAG, "setExternalBrowserUrl : url isEmpty.");
		}
	}

	public static void clearExternalBrowserUrl(){

		if(mExternalBrowserUrlList != null) {
			mExternalBrowserUrlList.clear();
			Log.d(TAG, "clearExternalBrowserUrl : All Clear.");
		}
	}
	@NPCallable
	public static void openWebViewActivity(final String requestUrl,final String hookUrl,final Activity activity){

		// The new activity gets the URL to open and the hook substring that closes it;
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
		Intent intent = new Intent(activity, NpWebViewActivity.class);
		intent.putExtra("requestUrl", requestUrl);
		intent.putExtra("hookUrl", hookUrl);
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

		activity.startActivity(intent);
	}
}
