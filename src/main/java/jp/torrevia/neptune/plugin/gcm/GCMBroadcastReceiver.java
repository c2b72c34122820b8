/*
 * Redirects each received broadcast to GCMIntentService in this app's package and starts it with
 * startWakefulService, which takes a wake lock while the intent is handed over.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * プッシュ受信レシーバ。受信内容を GCMIntentService へ wakeful に渡す。
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		// Reports RESULT_OK back to the sender of an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
