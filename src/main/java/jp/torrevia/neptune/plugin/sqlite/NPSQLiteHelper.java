/*
 * Wraps a SQLCipher encrypted database for the plugin facade. open loads the native libraries,
 * closes any prior handle and opens the file read-write with the given key, keeping the path and
 * key so that later calls can reopen the handle after close. The write methods copy string maps
 * into ContentValues and forward them to the matching SQLiteDatabase call, and the transaction
 * methods map one-to-one onto begin, mark-successful and end. The select methods run rawQuery and
 * serialize rows to a JSON string, reading each cell's storage type through the cursor's window so
 * that numbers, text and blobs keep distinct JSON types.
 */
package jp.torrevia.neptune.plugin.sqlite;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.utils.StringUtils;

import net.sqlcipher.AbstractWindowedCursor;
import net.sqlcipher.CursorWindow;
import net.sqlcipher.CursorWrapper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SQLite用ヘルパークラス
 * DBRowをSQLite上で扱う為のヘルパー
 * このDBRowは同時に扱うDBは1つのみである.
 *
 */
public class NPSQLiteHelper {

	public static final String TAG = NPSQLiteHelper.class.getSimpleName();

	/**
	 * プラグインでDBを使用する場合、
	 * DBに接続する為にパスワードとパスを保持しておく。
	 */
	private String mDBPath = "";
	private String mKey = "";
	private Activity mActivity;

	/**
	 * SQLiteで使用する変数
	 */
	private SQLiteDatabase mDb;

	/**
	 * 定数(SQLite内のデータ定数)
	 */
	private int INSERT_ABORT = 1;
	/**
	 * Caller-facing codes 1 to 3 that insertWithOnConflict translates into the library's
	 * CONFLICT_* values; any other code becomes CONFLICT_NONE.
	 */
	private int INSERT_IGNORE = 2;
	private int INSERT_REPLACE = 3;
	private int CONFLICT_ABORT = SQLiteDatabase.CONFLICT_ABORT;
	private int CONFLICT_IGNORE = SQLiteDatabase.CONFLICT_IGNORE;
	private int CONFLICT_REPLACE = SQLiteDatabase.CONFLICT_REPLACE;
	private int CONFLICT_NONE = SQLiteDatabase.CONFLICT_NONE;

	/**
	 * DBを開く
	 *
	 * 関数実行後はこのドキュメントで扱うDBのみDBを開いたままにする
	 * @param dbPath DBのパス
	 * @param key DBのパスワード
	 * @param activity ライブラリ初期化に使用するActivity
	 * @return DBが開いている場合はtrue
	 */
	public boolean open(String dbPath, String key, Activity activity){

		// Assigned before anything can fail, so even after a failed open these are the file and
		// key that the reopen checks in the other methods use.
		mDBPath = dbPath;
		mKey = key;
		mActivity = activity;
		// SQLCipherライブラリを初期化する
		SQLiteDatabase.loadLibs(mActivity);
		// The previous database is closed first, so a failed open returns false.
		close();

		try {
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// On failure mDb keeps what it held before, either the handle just closed above or
			// null, so the check below reports false.
			Log.i(TAG, e.getLocalizedMessage());
		}

		return mDb != null && mDb.isOpen();
	}

	/**
	 * DBを閉じる
	 */
	public void close() {
		// The null and isOpen guard lets close run before the first open or twice in a row; mDb is
		// not cleared, so the other methods later see isOpen false and reopen with the stored path
		// and key.
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}

	/**
	 * SQLを発行する
	 * ・実行に成功した場合はtrue、失敗した場合はfalseを返す
	 *
	 * @param sql SQL文
	 * @param params SQL内の変数
	 */
	public boolean execSQL(String sql, List<String> params) {
		boolean result = true;
		try{
			// Reopens with the path and key saved by the last open if close ran since then; the
			// same check starts every SQL-issuing method except the three transaction methods.
			if(!mDb.isOpen()) {
				mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
			}
			// A null list and an empty list both use the unbound overload; otherwise each string
			// binds to a ? in order.
			if (params != null && params.size() > 0) {
				mDb.execSQL(sql, params.toArray(new String[params.size()]));
			} else {
				mDb.execSQL(sql);
			}
		} catch (net.sqlcipher.SQLException  e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

    /**
     * データをinsertした後の最後のデータのIDを取得
     *
     * @param table insert文のテーブル
     * @param params カラムの入ったMap [key:カラム,value:値...]
     * @param conflictAlgorithm ON CONFLICTの種別
     */
    public long insertWithOnConflict(String table, HashMap<String, String> params, int conflictAlgorithm){
        if(!mDb.isOpen()) {
            mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
        }
		
		// Every value is put as a String, so columns receive text and SQLite's column affinity
		// decides any conversion.
		ContentValues cv = new ContentValues();
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
		    Map.Entry<String, String> entry = it.next();
		    cv.put(entry.getKey(), entry.getValue());
		}

        // Example: conflictAlgorithm 2 matches INSERT_IGNORE and sends CONFLICT_IGNORE, so a row
        // that breaks a constraint is skipped; 0 or 4 fall through to CONFLICT_NONE.
        int sendConflictAlgorithm = CONFLICT_NONE;
        if (conflictAlgorithm == INSERT_ABORT) {
            sendConflictAlgorithm = CONFLICT_ABORT;
        } else if (conflictAlgorithm == INSERT_IGNORE) {
            sendConflictAlgorithm = CONFLICT_IGNORE;
        } else if (conflictAlgorithm == INSERT_REPLACE) {
            sendConflictAlgorithm = CONFLICT_REPLACE;
        }

		// Returns the new row ID, or -1 if the insert fails.
		return mDb.insertWithOnConflict(table, null, cv, sendConflictAlgorithm);
    }

	/**
	 * データをinsertした後の最後のデータのIDを取得
	 *
	 * @param table insert文のテーブル
	 * @param params カラムの入ったMap [key:カラム,value:値...]
	 */
	public long insert(String table, HashMap<String, String> params){
		if(!mDb.isOpen()) {
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
		}

		ContentValues cv = new ContentValues();
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			cv.put(entry.getKey(), entry.getValue());
		}

		// Unlike insertWithOnConflict, this plain insert sends no conflict clause; the row ID, or
		// -1 on error, goes back to the caller.
		return mDb.insert(table, null, cv);
	}

	/**
     * 条件に一致したレコードを更新し、更新件数を返す
     *
     * @param table テーブル名
     * @param setData 更新するカラムの入ったMap [key:カラム,value:値...]
     * @param whereClause 条件句
     * @param whereArgs 条件句の変数リスト
     */
    public int update(String table, HashMap<String, String> setData, String whereClause, List<String> whereArgs){
        if (!mDb.isOpen()) {
            mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
        }

		ContentValues cv = new ContentValues();
		for (Iterator<Map.Entry<String, String>> it = setData.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			cv.put(entry.getKey(), entry.getValue());
		}
		
        // Each whereArgs string binds to a ? in whereClause in order, and the count of changed
        // rows is returned.
        return mDb.update(table, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
    }

    /**
     * 条件に一致したレコードを削除
     *
     * @param table テーブル名
     * @param whereClause 条件句
     * @param whereArgs 条件句の変数リスト
     */
    public int delete(String table, String whereClause, List<String> whereArgs) {
        if(!mDb.isOpen()) {
            mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
        }

        // Returns how many rows matched the clause and were deleted.
        return mDb.delete(table, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
    }

	/**
	 * トランザクション処理を開始
	 * 
	 */
	public void beginTransaction() {
		// Calls run in the order begin, writes, submitTransaction, endTransaction; these three
		// methods act on mDb as it stands, with no reopen check.
		mDb.beginTransaction();
	}

	/**
	 * トランザクション処理を終了
	 * 
	 */
	public void endTransaction() {
		// Commits if submitTransaction ran since begin; otherwise the writes are rolled back.
		mDb.endTransaction();
	}

	/**
	 * トランザクション処理をコミット
	 * 
	 */
	public void submitTransaction() {
		// Only marks the transaction successful; nothing is committed until endTransaction.
		mDb.setTransactionSuccessful();
	}

	/**
	 * SQLを発行する
	 * ・この関数では、レコードを1つ以上SELECTする
	 *
	 * @param sql SELECT文
	 * @param selectArgs SQL内の変数
	 * @param responseType レスポンスの型
	 */
	public String selectRows(String sql, List<String> selectArgs, String responseType) {
		String result = "" ;
		if (!mDb.isOpen()) {
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
		}

		Cursor cursor = null;
		// A null list and an empty list both run the query without bindings.
		if (selectArgs != null && selectArgs.size() > 0) {
			cursor = mDb.rawQuery(sql, selectArgs.toArray(new String[selectArgs.size()]));
		} else {
			cursor = mDb.rawQuery(sql, null);
		}

		// Any responseType other than the JSON constant leaves result as the empty string, though
		// the query still runs and the cursor is still closed.
		if (responseType.equals(NeptuneConstants.SQLITE_RESPONSE_TYPE_JSON)) {
			//レスポンスの型をJSONに設定
			Log.i(TAG, responseType);
			result = conventResultToJson(cursor) ;
		}

		// Closed only after conversion, because conventResultToJson reads from this cursor.
		cursor.close();
		// Only the length is logged: the rows are the decrypted data.
		Log.d(TAG, "selectRows:result length = " + result.length());
		return result ;
	}

	/**
	 * SQLを発行する
	 * ・この関数では、レコードを1つSELECTし、結果をJSONで返す。
	 *
	 * @param sql SELECT文
	 * @param selectArgs SQL内の変数
	 * @param responseType レスポンスの型
	 */
	public String selectRow(String sql, List<String> selectArgs, String responseType) {
		String result = "" ;
		if(!mDb.isOpen()) {
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, SQLiteDatabase.OPEN_READWRITE);
		}

		Cursor cursor = null;
		if (selectArgs != null && selectArgs.size() > 0) {
			cursor = mDb.rawQuery(sql, selectArgs.toArray(new String[selectArgs.size()]));
		} else {
			cursor = mDb.rawQuery(sql, null);
		}

		if (responseType.equals(NeptuneConstants.SQLITE_RESPONSE_TYPE_JSON)) {//レスポンスの型をJSONに設定
			// Only the first row is converted; on an empty result the cursor is after the last
			// row, so the check below leaves the empty string.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				JSONObject retJson = conventOneRecordToJson(cursor);
				result = retJson.toString();
			}
		}
		cursor.close();
		return result ;
	}

	/**
	 * SELECT結果(物理テーブルデータ)をJSON配列に変換。
	 *
	 * @param result
	 * @return
	 */
	private static String conventResultToJson(Cursor result) {
		JSONArray resultSet = new JSONArray();

		// Walks from the first row to past the last, adding one JSON object per row; an empty
		// result gives "[]".
		result.moveToFirst();
		while (!result.isAfterLast()) {
			resultSet.put(conventOneRecordToJson(result));
			result.moveToNext();
		}
		return resultSet.toString();
	}

	/**
	 * CursorのResultから取得したデータを1行JSONに変換。
	 * カーソルから変換された行JSONのみを返す。
	 * @param record
	 * @return
	 */
	private static JSONObject conventOneRecordToJson(Cursor record) {
		// Builds one object keyed by column name from the cursor's current row; cells typed NULL,
		// or left at -1 by getType, add no key, so such a column is absent rather than null.
		int totalColumn = record.getColumnCount();
		JSONObject rowObject = new JSONObject();
		for (int i = 0; i < totalColumn; i++) {
			String columnName = record.getColumnName(i);
			// Exceptions are caught per column, so a failing type lookup or read drops that column
			// and the loop goes on with the next one.
			try{
				if (columnName != null) {
					int type = getType(record, i);
					if (type == Cursor.FIELD_TYPE_INTEGER) {//フィールドタイプがNUMERIC
						// getLong keeps integers as JSON numbers; if two columns share a name, as
						// a join can produce, put makes the later one overwrite the earlier.
						rowObject.put(record.getColumnName(i), record.getLong(i));
					} else if (type == Cursor.FIELD_TYPE_FLOAT) {//フィールドタイプがREAL
						rowObject.put(record.getColumnName(i), record.getDouble(i));
					}  else if (type == Cursor.FIELD_TYPE_STRING) {//フィールドタイプがTEXT・その他
						rowObject.put(record.getColumnName(i), record.getString(i));
					}  else if (type == Cursor.FIELD_TYPE_BLOB) {//フィールドタイプがBLOB(byte[])
						// The blob becomes an array of numbers, one per byte, each a signed value
						// from -128 to 127.
						rowObject.put(record.getColumnName(i), new JSONArray(record.getBlob(i)));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return rowObject;
	}

	/**
	 * Cursor型のpositionのデータ型を調べる
	 * (CursorWrapper内部のCursorWindowをリフレクションで参照する)
	 *
	 * @param cursor
	 * @param i
	 * @return
	 * @throws Exception
	 */
	private static int getType(Cursor cursor, int i) throws Exception {
        // Reaches the wrapped cursor through the private mCursor field of CursorWrapper, then asks
        // its CursorWindow about the cell at the current row; a cursor that is not a
        // CursorWrapper, or a missing field, throws, and the caller drops that column.
        CursorWrapper cw = (CursorWrapper) cursor;
        Field mCursor = CursorWrapper.class.getDeclaredField("mCursor");
        mCursor.setAccessible(true);
        AbstractWindowedCursor c = (AbstractWindowedCursor)mCursor.get(cw);
        CursorWindow window = c.getWindow();
        int position = c.getPosition();
        int type = -1;
        // Checks run in the order null, long, float, string, blob, and the first match wins; if
        // none matches, the result stays -1.
        if (window.isNull(position, i)) {
        	type = Cursor.FIELD_TYPE_NULL;
        } else if (window.isLong(position, i)) {
        	type = Cursor.FIELD_TYPE_INTEGER;
        } else if (window.isFloat(position, i)){
        	type = Cursor.FIELD_TYPE_FLOAT;
        } else if (window.isString(position, i)){
        	type = Cursor.FIELD_TYPE_STRING;
        } else if (window.isBlob(position, i)){
        	type = Cursor.FIELD_TYPE_BLOB;
        }
        return type;
	}

	/**
	 * SELECT結果(物理テーブルデータ)をXMLに変換。(改行削除後)
	 * すべてのテーブルデータをXMLに変換。
	 * カラム名が取得出来ない場合はそのカラムのデータをXMLに変換しない。
	 * RootNode名はresultで固定で作成。
	 * Record名はrecordで固定で作成。
	 * Column名のchild node名はカラム名。
	 * @param result
	 * @return
	 */
	private static String conventResultToXML(Cursor result) {
		String xmlResult = "";
		try{
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        Document document = documentBuilder.newDocument();
	        Element rootElement = document.createElement("result") ;
	        document.appendChild(rootElement);
			result.moveToFirst();
			while (!result.isAfterLast()) {
				Element recordElement = document.createElement("record");
				rootElement.appendChild(recordElement);

				int totalColumn = result.getColumnCount();
				for (int i = 0; i < totalColumn; i++) {
					if (result.getColumnName(i) != null) {
						if (result.getString(i) != null) {
				            Element columnElement = document.createElement(result.getColumnName(i));
				            columnElement.appendChild(document.createTextNode(result.getString(i)));
				            recordElement.appendChild(columnElement);
						} else {
				            Element columnElement = document.createElement(result.getColumnName(i));
				            columnElement.appendChild(document.createTextNode(""));
				            recordElement.appendChild(columnElement);
						}
					}
				}
				result.moveToNext();
			}
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();

			//XMLを整形
			Properties outFormat = new Properties();
			outFormat.setProperty(OutputKeys.INDENT, "yes");
			outFormat.setProperty(OutputKeys.METHOD, "xml");
			outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			outFormat.setProperty(OutputKeys.VERSION, "1.0");
			outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.setOutputProperties(outFormat);

			DOMSource domSource = new DOMSource(document.getDocumentElement());
			OutputStream output = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(output);

			transformer.transform(domSource, streamResult);
			Log.i(TAG, "conventResultToXML: length = " + output.toString().length());
			xmlResult = output.toString();
			xmlResult = StringUtils.delLineSeparator(xmlResult);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return xmlResult;
	}
}
