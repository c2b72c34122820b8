/*
 * Gates debug, info and warning output behind one static flag that starts off, so every message is
 * dropped until enableNativeDebugLog(true) is called. The flag is shared by all callers in the
 * process.
 */
package jp.torrevia.neptune.utils;

import android.util.Log;

/**
 * ネイティブ側のデバッグログ (enableNativeDebugLog(true) の後のみ出力する)
 */
public class NpLog {

    private static boolean isNativeDebugLog = false;

    public static void enableNativeDebugLog(boolean enable) {
        isNativeDebugLog = enable;
    }

    public static void d(String tag, String message) {
        if (isNativeDebugLog) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (isNativeDebugLog) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (isNativeDebugLog) {
            Log.w(tag, message);
        }
    }
}
