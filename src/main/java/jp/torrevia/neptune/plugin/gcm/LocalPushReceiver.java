/*
 * Receives the broadcast scheduled for a local push and posts a status-bar notification from the
 * msg extra, using the pushReqId extra as its id. It then clears that schedule by removing the id
 * extra from the push-manager preferences and from PendingIntentManager's map. The notification
 * opens MainActivity and reuses it when it is already on top.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import jp.torrevia.neptune.constants.NeptuneConstants;

import twsonet.es.MainActivity;

public class LocalPushReceiver extends  WakefulBroadcastReceiver {
	private static final String TAG = LocalPushReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"onReceive");

		String msg = intent.getStringExtra("msg");
		String id = intent.getStringExtra("id");
		// Intents made by PendingIntentManager with a negative request code carry no pushReqId.
		// They therefore all post under id 0 and replace each other.
		int pushReqId = intent.getIntExtra("pushReqId", 0);
		Log.i(TAG,msg);

		/*
	     * ステータスバーにメッセージを表示する
	     */
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent notifyIntent = new Intent(context, MainActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with no flags gives every local notification the same PendingIntent for
		// the same MainActivity intent. It carries no extras, so which push was tapped is not
		// passed on.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notifyIntent, 0);

		String pname = context.getPackageName();
		int iconID = context.getResources().getIdentifier("app_icon", "drawable", pname);
		int stringID = context.getResources().getIdentifier("app_name", "string", pname);
		String title = context.getString(stringID);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		builder.setAutoCancel(true);
		builder.setContentText(msg);
		builder.setContentIntent(contentIntent);

		// Lollipop以上
		if( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			// 通知アイコンID
	        int smallIconID = context.getResources().getIdentifier("notification_icon", "drawable", pname);
	        if(smallIconID == 0) {
	        	smallIconID = iconID;
	        }
			builder.setSmallIcon(smallIconID);
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconID);
	        builder.setLargeIcon(largeIcon);
		} else {
			builder.setTicker(title);
			builder.setSmallIcon(iconID);
		}


	    mNotificationManager.notify(pushReqId, builder.build());

	    SharedPreferences settings = NpPushUtil.getSharedPreferences(context, NeptuneConstants.PUSH_MANAGER_NAME);
		SharedPreferences.Editor editor = settings.edit();
		// apply writes to disk asynchronously, so onReceive does not wait for the removal to be
		// saved.
		editor.remove(id);
		editor.apply();
		// The map holds only entries made with a negative request code. For an id taken from a
		// non-negative request code, this finds nothing.
		PendingIntentManager.getInstance().removePendingIntent(id);
	}
}
