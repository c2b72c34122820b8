/*
 * Opens the named preferences with MODE_MULTI_PROCESS from HONEYCOMB on, so values written by
 * another process are reloaded when opened, and with MODE_PRIVATE on older versions.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class NpPushUtil {
	public static SharedPreferences getSharedPreferences(Context ctx, String key) {
		SharedPreferences sp;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sp = ctx.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
		} else {
			sp = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
		}
		return sp;
	}
}
