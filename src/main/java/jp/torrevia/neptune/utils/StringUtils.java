package jp.torrevia.neptune.utils;

/**
 * String関連の便利関数群
 *
 */
public class StringUtils {


	/**
	 * 文字列判定.
	 *
	 * @param str
	 * @return true - null または空文字であれば true を返す
	 */
	public static boolean isEmpty(String str) {
		boolean ret = false;

		if(str == null || str.length() < 1) {
			ret = true;
		}

		return ret;
	}

	/**
	 * 文字列中の改行コードを削除
	 * @param str
	 * @return
	 */
	public static String delLineSeparator(String str){
		// 改行コード置換 (CRLF, CR and LF alike, whichever platform made the text)
		String kaigyo = "\r\n|\r|\n";

		return str.replaceAll(kaigyo, "");
	}

}
