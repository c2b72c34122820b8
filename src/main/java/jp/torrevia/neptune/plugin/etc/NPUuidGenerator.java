/*
 * Returns a new random (version 4) UUID string from java.util.UUID for each call.
 */
package jp.torrevia.neptune.plugin.etc;

import android.util.Log;

import java.util.UUID;

public class NPUuidGenerator {
	/**
	 * 
	 * @return UUID形式の文字列を返す
	 */
	public static String generateUUID() {
        Log.i( "NpUuidGenerator","UUID.randomUUID().toString()" );
		return UUID.randomUUID().toString();
	}
}
