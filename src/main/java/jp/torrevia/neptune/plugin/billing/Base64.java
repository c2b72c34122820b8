/*
 * Adapts android.util.Base64: encoding produces a single line with no line breaks, while decoding
 * uses DEFAULT flags, which also accept input that contains line breaks.
 */
package jp.torrevia.neptune.plugin.billing;

/**
 * Base64 (標準アルファベット、パディングあり、改行なし)
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
