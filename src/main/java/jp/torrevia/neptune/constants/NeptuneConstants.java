/*
 * Holds shared integer and string constants: purchase, restore, request and location status codes;
 * activity request codes; local notification interval choices; preference names and keys; push
 * extra keys; dialog texts; and SQLite column types and response formats. Several groups reuse the
 * same numbers. For example, 201 means no item for both purchase and restore states, and 405 and
 * 406 appear in both groups. Likewise 30001 is both RC_TWITTER_OAUTH and
 * PLAY_SERVICES_RESOLUTION_REQUEST, and 200 serves as HTTP OK, restore success, tweet success and
 * location success. So a value alone does not tell which group it came from; compare it only
 * against constants of the group that produced it.
 */
package jp.torrevia.neptune.constants;

/**
 * ネプチューン共通定数クラス
 */
public class NeptuneConstants {

    /** OS種別: Android */
    public static final int OS_TYPE_ANDROID = 2;
    /** HTTPステータス: OK */
    public static final int HTTP_CODE_OK = 200;
    /* 購入ステータス */
    /** 商品が存在しない */ 
    public static final int PURCHASE_STATE_NO_ITEM = 201;
    /** Androidでの購入成功 */ 
    public static final int PURCHASE_STATE_ANDROID_PURCHASE_SUCCESS = 100;
    /** 購入許可されていない */ 
    public static final int PURCHASE_STATE_NOT_ALLOWED = 400;
    /** 解除 */ 
    public static final int PURCHASE_STATE_CANCEL = 402;
    /** 購入トランザクションが終了していない */ 
    public static final int PURCHASE_STATE_NOT_FINISHED_TRANSACTION = 405;
    /** Google Playの処理に失敗 */ 
    public static final int PURCHASE_STATE_GOOGLE_PLAY_FAILED = 406;
    /** アイテムを既に購入済み */ 
    public static final int PURCHASE_STATE_ITEM_ALREADY_OWNED = 407;
    /* リストアステータス */
    /** リストア・未実行 */ 
    public static final int RESTORE_STATE_NONE = 0;
    /** リストア・成功 */ 
    public static final int RESTORE_STATE_SUCCESS = 200;
    /** 復元に失敗 */ 
    public static final int RESTORE_STATE_FAILED = 400;
    /** 復元アイテムがない */ 
    public static final int RESTORE_STATE_NO_ITEM = 201;
    /** Google Playとサーバーの情報に差異がある */ 
    public static final int RESTORE_STATE_NOT_FINISHED_TRANSACTION = 405;
    /** Jsonの情報を正常に取得できない */ 
    public static final int RESTORE_STATE_JSONPARSE_ERROR = 406;
    /* ローカルプッシュ関連 */
    public static final String LOCAL_PUSH_ACTION = "jp.torrevia.neptune.intent.action.LOCALPUSH";
    /** OBBファイル名 */
    public static final String OBB_FILENAME = "dummy.obb";
    /**
     * Remote location of the OBB file, kept separate from OBB_FILENAME.
     */
    public static final String OBB_FILEPATH = "http://obb-host.example/neptune/neptune_contents/obb/sampleObb.main.obb";
    /**
     * Title and message for the dialog shown during the OBB download; the error pair follows.
     */
    public static final String DIALOG_OBB_DOWNLOADING = "データ取得";
    public static final String DIALOG_OBB_DOWNLOADING_DISP = "ダウンロード中...";
    /**
     * Title and message for the download error dialog; the message says a retry will follow.
     */
    public static final String DIALOG_OBB_ERROR = "エラーが発生しました";
    public static final String DIALOG_OBB_ERROR_DISP = "リトライします";
    /** フォアグラウンド確認用 */
    public static final String APP_FOREGROUND_KEY = "appForeground";
    /** プッシュメッセージ */
    public static final String EX_APP_PUSH_LUNCH = "appPushLunch";
    /**
     * Keys for push message extras: a request id, three parameters p1 to p3, and the message text
     * under key2.
     */
    public static final String EX_PUSH_REQID_KEY = "reqId";
    public static final String EX_PUSH_PARAM1_KEY = "p1";
    public static final String EX_PUSH_PARAM2_KEY = "p2";
    public static final String EX_PUSH_PARAM3_KEY = "p3";
    public static final String EX_PUSH_MSG_KEY = "key2";
    /* Twitterからのリターンコード */
    public static final int TWEET_SUCCESS = 200;
    /**
     * Shares 402 with PURCHASE_STATE_CANCEL, so tweet results should be checked only against the
     * two tweet codes.
     */
    public static final int TWEET_FAILED = 402;
    /* startActivityForResult時のリクエストコード */
    public static final int RC_IN_APP_BILLING = 10001;
    /**
     * Request codes are compared when a started activity returns, to tell which request it
     * answers.
     */
    public static final int RC_SELECT_GALLARY = 20001;
    public static final int RC_TWITTER_OAUTH = 30001;
    public static final int RC_GOOLE_PLAY_SERVICE = 9002;
    /* 一定時間毎のプッシュ通知 */
    public static final int LOCAL_NOTIFICATION_INTERVAL_NONE = 0;
    /**
     * Selectors for a repeating notification, not durations: 0 means none, 1 is half an hour, 2 an
     * hour, 3 half a day, 4 a day and 5 a week.
     */
    public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_HOUR = 1;
    public static final int LOCAL_NOTIFICATION_INTERVAL_HOUR = 2;
    public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_DAY = 3;
    public static final int LOCAL_NOTIFICATION_INTERVAL_DAY = 4;
    public static final int LOCAL_NOTIFICATION_INTERVAL_WEEK = 5;
    //Twitter
    public static final String PREF_TWITTER_TOKEN = "pref_token";
    /**
     * Preference key for the Twitter token secret, stored beside the token key.
     */
    public static final String PREF_TWITTER_TOKEN_SECRET = "pref_token_secret";
    // Share key
    public static final String PREF_KEY = "neptune";
    // Android SharedPreference Key
    public static final String PUSH_MANAGER_NAME = "pushmanager";
    // アプリ管理用SharedPreference名
    public static final String APP_MANAGER_SP_NAME = "appmanager";
    // InAppリカバリー用
    public static final String PREF_INAPP_RECORD_ID = "pref_recordId";
    //  ネットワーク未接続（ステータスエラー）
    public static final int REQUEST_STATE_SERVER_NOTIFICATION_FAILED = 441;  
    //  システムメンテナンス中
    public static final int REQUEST_STATE_SERVER_MAINTENANCE = 442;
    //  エラー（その他）
    public static final int REQUEST_STATE_ERROR_OTHER = 443;
    //  JsonExecption
    public static final int JSON_EXCEPTION = 444;
    //  VENUSメンテ中
    public static final int VENUS_MAINTENANCE = 3;

    /** 位置情報取得成功 */
    public static final int LOCATION_RETRIEVE_SUCCESS = 200;
    /** 位置情報取得失敗 */
    public static final int LOCATION_RETRIEVE_FAILED = 401;
    //Google Play Service Check Dialog
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 30001;


    /** アプリ終了ダイアログ */
    public static final String BACKKEY_MESSAGE = "アプリを終了しますか？";
    /** 通知ID */
    public static final int NOTIFICATION_ID = 1;

    /** 成功 */
    public final static int RESULT_OK = 1;
    /** エラー */
    public final static int RESULT_ERROR = 2;
    // Twitter系
    public static final String INSTALLED_APP_TWITTER = "com.twitter.android";
    /** SQLite */
    public static final String SQLITE_PASSWORD = "<SQLITE_PASSWORD>";
    
    /* SQLIteカラムタイプ */
    public static final int FIELD_TYPE_NULL = 0;
    /**
     * Same numbering as the FIELD_TYPE constants of android.database.Cursor, from 0 for null to 4
     * for blob.
     */
    public static final int FIELD_TYPE_INTEGER = 1;
    public static final int FIELD_TYPE_FLOAT = 2;
    public static final int FIELD_TYPE_STRING = 3;
    public static final int FIELD_TYPE_BLOB = 4;
    
    /** SQLite ResponseType(json) */
    public static final String SQLITE_RESPONSE_TYPE_JSON = "json";
    /** SQLite ResponseType(XML) */
    public static final String SQLITE_RESPONSE_TYPE_XML = "xml";
    /** SQLite whereArgsSeperator */
    public static final String SQLITE_SELECT_ARGS_SEPERATOR = ",";

}
