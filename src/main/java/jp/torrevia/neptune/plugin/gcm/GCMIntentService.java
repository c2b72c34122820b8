/*
 * Handles incoming push intents on the service's worker thread and sends each one to one of two
 * places. When the payload has the first custom parameter and the app-manager preferences say the
 * app is in the foreground, it stores a JSON of the message and two parameters in the NpPushData
 * singleton and pings Unity through UnitySendMessage. Otherwise it posts a status-bar
 * notification. On newer SDKs, a notification with an image URL is built only after an AsyncTask
 * downloads the bitmap; any other notification is built and posted at once, and both paths go
 * through buildNotification.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

import jp.torrevia.neptune.constants.NeptuneConstants;

import twsonet.es.MainActivity;

public class GCMIntentService extends IntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();
	private static final String CB_NAME_ONMESSAGE = "OnMessage";
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
            Bundle extras = intent.getExtras();
            // An empty extras bundle produces nothing. A null bundle throws here and lands in the
            // catch below, which still hands the intent back in the finally block.
            if(!extras.isEmpty()) {
            	if(extras.containsKey(NeptuneConstants.EX_PUSH_PARAM1_KEY)) {
                	// The preferences come from NpPushUtil, so on HONEYCOMB and later this
                	// reflects values written by other processes; a missing key counts as
                	// background.
                	boolean isForeground = NpPushUtil.getSharedPreferences(getApplicationContext(), NeptuneConstants.APP_MANAGER_SP_NAME).getBoolean(NeptuneConstants.APP_FOREGROUND_KEY, false);
                	if(isForeground) {
                		// 起動中
                		MainActivity act = (MainActivity)UnityPlayer.currentActivity;
                		// Clearing first drops any earlier payload that was never read, before the
                		// flag and JSON are set for this push.
                		NpPushData.getInstance().clear();
                		// アプリ内ポップアップ通知
                		NpPushData.getInstance().setPushAction(true);

                		String pushMsg = extras.getString(NeptuneConstants.EX_PUSH_MSG_KEY, "");
                		String pushParam_1 = extras.getString(NeptuneConstants.EX_PUSH_PARAM1_KEY, "");
						String pushParam_2 = extras.getString(NeptuneConstants.EX_PUSH_PARAM2_KEY, "");

                		Map<String, String> pushParamMap = new HashMap<String, String>();
                		pushParamMap.put("message", pushMsg);
						pushParamMap.put("p1", pushParam_1);
						pushParamMap.put("p2", pushParam_2);
                		// A missing key becomes an empty string, so the JSON always has the keys
                		// message, p1 and p2. For example, message Hi with p1 abc and no p2
                		// encodes the values Hi, abc and an empty string.
                		String pushParam = JSON.encode(pushParamMap);

                		NpPushData.getInstance().setParamJson(pushParam);
                		// The empty argument carries nothing, so the receiving Unity object has to
                		// read the payload back from NpPushData.
                		UnityPlayer.UnitySendMessage(act.getOnMessageObjName(), CB_NAME_ONMESSAGE, "");
                	}
                	else {
                		// バックグラウンド
                		sendNotification(extras);
                	}
            	}
            	else {
            		sendNotification(extras);
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	return;
        } finally {
            // Runs on every path, including the return inside the catch, and releases the wakeful
            // start of this intent through completeWakefulIntent.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
	}

	/**
	 * reqId defaults to "100" and becomes the notification id. In the direct branch a non-numeric
	 * value throws NumberFormatException up to onHandleIntent's catch, and nothing is posted.
	 */
	private void sendNotification(Bundle extras) throws Exception {
 		String reqId = extras.getString(NeptuneConstants.EX_PUSH_REQID_KEY, "100");
		Context ctx = getApplicationContext();

		NotificationCompat.Builder builder;

		String url = extras.getString(NeptuneConstants.EX_PUSH_PARAM3_KEY,"");

		// A picture is used only above JELLY_BEAN and only for a non-blank third parameter; for
		// example, a URL made only of spaces on API 21 takes the plain branch. The download goes
		// on after onHandleIntent returns, and the posting uses the application context, not the
		// service.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && url.trim().length() > 0) {
			//spawn thread to download/decode the big image
			new sendBigPictureNotification(ctx, extras).execute(new String[]{reqId, url});
		}
		else{
			NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			builder = buildNotification(ctx, extras,null);
			mNotificationManager.notify(Integer.parseInt(reqId), builder.build());
		}

	}
	/**
	 * Builds the notification but does not post it. img is applied only when it is non-null and
	 * the extras still hold a non-blank URL, so a failed download yields a plain big-text
	 * notification.
	 */
	private NotificationCompat.Builder buildNotification(Context ctx, Bundle extras, Bitmap img){
		Intent notifyIntent = new Intent(ctx, MainActivity.class);
		notifyIntent.putExtras(extras);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top and hands it these
		// extras through onNewIntent instead of making a new instance.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the notification id (reqId), so each notification keeps its own
		// extras; a newer push with the same reqId replaces both.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, Integer.parseInt(extras.getString(NeptuneConstants.EX_PUSH_REQID_KEY, "100")),notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String pname = ctx.getPackageName();
		// getIdentifier returns 0 for a missing resource, and the small-icon fallback below
		// depends on that for notification_icon.
		int iconID = ctx.getResources().getIdentifier("app_icon", "drawable", pname);
		int stringID = ctx.getResources().getIdentifier("app_name", "string", pname);
		String title = ctx.getString(stringID);
		String msgText = extras.getString(NeptuneConstants.EX_PUSH_MSG_KEY);
		String url = extras.getString(NeptuneConstants.EX_PUSH_PARAM3_KEY,"");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		builder.setContentTitle(title);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msgText));
		builder.setAutoCancel(true);
		builder.setContentText(msgText);
		builder.setContentIntent(contentIntent);

		if(url != null && url.trim().length() > 0 && img != null){
			NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
			pictureStyle.bigPicture(img);
			// This replaces the big-text style set above, because the builder keeps only the last
			// style set.
			builder.setStyle(pictureStyle);
		}
		// Lollipop以上
		if( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			// 通知アイコンID
	        int smallIconID = ctx.getResources().getIdentifier("notification_icon", "drawable", pname);
	        // A missing notification_icon drawable resolves to 0, so the app icon is used in its
	        // place.
	        if(smallIconID == 0) {
	        	smallIconID = iconID;
	        }
			builder.setSmallIcon(smallIconID);
			Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), iconID);
	        builder.setLargeIcon(largeIcon);
		} else {
			// Before Lollipop the title is also set as ticker text, and no large icon is set.
			builder.setTicker(title);
			builder.setSmallIcon(iconID);
		}

		return builder;
	}

	/**
	 * Downloads the image off the main thread and posts from onPostExecute. reqId is filled in
	 * doInBackground from params[0], and AsyncTask runs onPostExecute only after that, so the
	 * value is set when it is read.
	 */
	private class sendBigPictureNotification extends AsyncTask<String, Void, Bitmap> {
		Context context;
		Bundle bundle;
		String reqId;
		public sendBigPictureNotification(Context context, Bundle bundle){
			this.context = context;
			this.bundle = bundle;

		}
		@Override
		protected Bitmap doInBackground(String... params) {
			reqId = params[0];
			try {
				URL url = new URL(params[1]);
				try (InputStream in = url.openStream()) {
					// decodeStream returns null for data it cannot decode, which, like a failed
					// fetch, leads to a notification without a picture.
					return BitmapFactory.decodeStream(in);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = buildNotification(context, bundle, result);
				// A non-numeric reqId fails here and is only logged, so no notification appears.
				mNotificationManager.notify(Integer.parseInt(reqId), builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
