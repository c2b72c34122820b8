/*
 * Builds the broadcast PendingIntents that fire LocalPushReceiver, in one of two modes chosen by
 * the request code. A negative code makes a one-shot intent identified by the current time in
 * milliseconds, takes its request code from NotificationIdManager and records it in an in-memory
 * map keyed by that id; LocalPushReceiver removes the entry when it fires. A zero or positive code
 * is used directly and is not recorded.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.torrevia.neptune.constants.NeptuneConstants;

public class PendingIntentManager {
	private static PendingIntentManager instance = getInstance();
    private Map<String, PendingIntent> intentList = new HashMap<String, PendingIntent>();

	private PendingIntentManager() {
	}

    public static synchronized PendingIntentManager getInstance() {
    	return instance == null ? new PendingIntentManager() : instance;
    }
	public PendingIntent getPendingIntent(int requestCode,int pushReqId,String msg,Activity activity) {
		PendingIntent sender;
		Intent intent;
		if (requestCode < 0) {
			long currentTimeMillis = System.currentTimeMillis();
			// Two calls in the same millisecond get the same id, so the second replaces the first
			// in the map.
			String id = String.valueOf(currentTimeMillis);
			Log.i("PendingIntentManager", id);
			intent = new Intent(activity, LocalPushReceiver.class);
			intent.putExtra("msg", msg);
			intent.putExtra(id, "1");
			intent.putExtra("id", id);
			intent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
			// The id in the data keeps the intent apart from earlier ones once the ten request codes
			// come round again, so their PendingIntents and extras are not shared.
			intent.setData(Uri.parse("localpush:" + id));
			NotificationIdManager idManager = NotificationIdManager.getInstance();
			sender = PendingIntent.getBroadcast(activity, idManager.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
			// 管理用のmapにペンディングIntentをセットする
			intentList.put(id, sender);
		}
		else {
			intent = new Intent(activity, LocalPushReceiver.class);
			intent.putExtra("msg", msg);
			intent.putExtra("id", String.valueOf(requestCode));
		    intent.putExtra("pushReqId", pushReqId);
			intent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
			// FLAG_UPDATE_CURRENT keeps one PendingIntent per code. For example, scheduling code 5
			// twice leaves a single intent that carries the second message and pushReqId.
			sender = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return sender;
	}
	// PendingIntentを削除
	public void removePendingIntent(String id){
		// Removes each entry whose key equals id; a null id matches nothing.
		Iterator<Map.Entry<String,PendingIntent>> i = intentList.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<String,PendingIntent> pairs = i.next();
			if(pairs.getKey().equals(id)){
				i.remove();
			}
		}
	}
	// PendingIntentを全て削除
	public void removeAll(){
		intentList.clear();
	}
	// 配列の取得
	public List<PendingIntent> getAllPendingIntent(){
		// Returns a copy of the values, so a caller can iterate over it while entries are removed
		// from the map.
		return new ArrayList<PendingIntent>(intentList.values());
	}
}
