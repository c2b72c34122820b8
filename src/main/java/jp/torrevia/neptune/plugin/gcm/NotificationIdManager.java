/*
 * Hands out notification request codes from a fixed pool of 1 to 10 and marks each one as used
 * once taken. Nothing frees a code one by one. After all ten are used, the next call resets the
 * whole pool and returns 1, so the eleventh call returns 1 again.
 */
package jp.torrevia.neptune.plugin.gcm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationIdManager {
	private static NotificationIdManager instance = getInstance();
	private Map<Integer, Boolean> idList = new HashMap<Integer, Boolean>();

	private NotificationIdManager() {
		for( int i = 1 ; i <= 10 ; i ++ ){
			// 利用可能な状態で作成
			idList.put(i, true);
		}
	}

	public static synchronized NotificationIdManager getInstance() {
		return instance == null ? new NotificationIdManager() : instance;
	}

	public int getId(){
		int id = -1;

		Iterator<Map.Entry<Integer,Boolean>> i = idList.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<Integer,Boolean> pairs = i.next();
			if(pairs.getValue()){
				id = pairs.getKey();
				// 使用済に変更
				idList.put(id, false);
				break;
			}
		}
		if(id == -1){
			// 空きがない場合は全部空きに初期化して 1 を割り振る
			for( int j = 1 ; j <= 10 ; j ++ ){
				idList.put(j, true);
			}
			id = 1;
			idList.put(id, false);
		}
		return id;
	}
}
