/*
 * Exposes the SQLite plugin as static methods that each forward their arguments unchanged to one
 * shared NPSQLiteHelper and return its result. The helper holds a single database handle, path and
 * key, so every caller works on the database whose path and key were last passed to open. The two
 * select methods also log a debug line before delegating.
 */
package jp.torrevia.neptune.plugin.sqlite;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * SQLite用プラグイン
 * (各関数の説明については、NPSQLiteHelperを参照)
 */
public class NPSQLite {
	private static final String TAG = NPSQLite.class.getSimpleName();

	/**
	 * Created once when the class loads; being public and static, it is shared by every caller,
	 * and any code that reassigns it changes the target of all the methods below.
	 */
	public static NPSQLiteHelper mHelper = new NPSQLiteHelper();

	public static boolean open(String dbPath, String key, Activity mActivity) {
		return mHelper.open(dbPath, key, mActivity);
	}

	public static void close() {
		mHelper.close() ;
	}

	public static boolean execSQL(String sql, List<String> params) {
		return mHelper.execSQL(sql, params);
	}

	public static long insertWithOnConflict(String table, HashMap<String, String> params, int conflictAlgorithm) {
		return mHelper.insertWithOnConflict(table, params, conflictAlgorithm);
	}

	public static long insert(String table, HashMap<String, String> params) {
		return mHelper.insert(table, params);
	}

	public static int update(String table, HashMap<String, String> setData, String whereClause, List<String> whereArgs) {
		return mHelper.update(table, setData, whereClause, whereArgs);
	}

	public static int delete(String table, String whereClause, List<String> whereArgs) {
		return mHelper.delete(table, whereClause, whereArgs);
	}

	/**
	 * The transaction calls go to the same helper, so a begin, submit and end issued by different
	 * callers act on one shared transaction.
	 */
	public static void beginTransaction() {
		mHelper.beginTransaction();
	}

	public static void endTransaction() {
		mHelper.endTransaction();
	}

	public static void submitTransaction() {
		mHelper.submitTransaction();
	}

	public static String selectRows(String sql, List<String> selectArgs, String responseType) {
		Log.d(TAG, "selectRows call");
		return mHelper.selectRows(sql, selectArgs, responseType);
	}

	public static String selectRow(String sql, List<String> selectArgs, String responseType) {
		Log.d(TAG, "selectRow call");
		return mHelper.selectRow(sql, selectArgs, responseType);
	}
}
