package jp.torrevia.neptune.constants;

/**
 * インプロセス内エラーコード群.
 *
 */
public class NpErrCodeConstant {

	/** 商品ＩＤが存在しない */
	public static final String ERR_NOT_PRODUCT_ID = "100";
	/** Google Playでの課金中にキャンセルが実行された */
	public static final String ERR_PURCHASE_CANCEL = "101";
	/** Google Play Service連携で例外が発生*/
	public static final String ERR_GOOGLE_PLAY_FAILED = "102";
	/** Google Play Service連携で例外が発生*/
	public static final String ERR_DETAIL_GOOGLE_PLAY_FAILED = "103";
	/** Google Playの清算がすんでないトランザクションが存在する場合 */
	public static final String ERR_NOT_FINISHED_TRANSACTION = "104";
	/** アイテムを既に購入済み */
	public static final String ERR_ITEM_ALREADY_OWNED = "107";
	/** アプリ内での「Game Services」の“Cancel”ボタンのDismissによる制御エラー */
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_CANCEL = "108";
	/** アプリ内での「Game Services」へのサインイン失敗エラー */
	public static final String ERR_GOOGLE_PLAY_GAME_SIGN_IN_FAILED = "109";
	/** アプリ内での「Game Services」接続失敗 */
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_LICENSE_FAILED = "110";
	/** アプリ内での「Game Services」構成失敗 */
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_APP_MISCONFIGURED = "111";
	/** スナップショットコミット失敗  */
	public static final String ERR_SNAPSHOT_COMMIT_FAILED = "112";
	/** コンテンツが利用不可能  */
	public static final String ERR_SNAPSHOT_CONTENTS_UNAVAILABLE = "113";
	/** スナップショット生成失敗  */
	public static final String ERR_SNAPSHOT_CREATION_FAILED = "114";
	/** 現在のアカウントに対してクラウドへの保存ができない場合 */
	public static final String ERR_SNAPSHOT_FOLDER_UNAVAILABLE = "115";
	/** スナップショットタイムアウト  */
	public static final String ERR_SNAPSHOT_TIMEOUT = "116";
	/** 不明なエラー  */
	public static final String ERR_UNKNOWN = "199";

	/** 対応端末ではない */
	public static final String ERR_SUPPORT_ERR = "201";
	/** Googleのエラーで、Google Playのライブラリを利用する許可を取得できなかった場合と、
	 *  ユーザがネットワークエラーでGoogle Playと通信ができない場合  */
	public static final String ERR_PURCHASE_NETWOOK = "202";

	/** 課金できない */
	public static final String ERR_CAN_MAKE_PAYMENTS = "200";

	/** DEFAULTエラー */
	public static final String ERR_VENUS_STATUS_2 = "400";
	/** VENUSメンテ中 */
	public static final String ERR_VENUS_STATUS_3 = "401";
	/** ネットワーク未接続 */
	public static final String ERR_VENUS_STATUS_441 = "402";

	/** JsonException */
	public static final String ERR_JSON_EXCEPTION = "300";
	/** 画面キャプチャーなし */
	public static final String ERR_NOT_SCREENSHOT = "301";
	/** 対象アプリでない */
	public static final String ERR_NOT_TARGET_APP = "302";
	/** IOException */
	public static final String ERR_IO_EXCEPTION = "303";

	/** 実績の不明なエラー */
	public static final String ERR_ACHIEVEMENT_UNKNOWN = "121";
	/** 段階的実績ではない */
	public static final String ERR_ACHIEVEMENT_NOT_INCREMENTAL  = "122";
	/** 実績解除失敗 */
	public static final String ERR_ACHIEVEMENT_UNLOCK_FAILURE  = "123";

	/** サインインしていない */
	public static final String ERR_NOT_SIGNED_IN  = "124";

	/** 競合が解決されていない */
	public static final String ERR_NOT_CONFLICT_RESOLUTION  = "117";
}
