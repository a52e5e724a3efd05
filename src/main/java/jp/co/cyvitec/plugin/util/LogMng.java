/*
 * Writes messages to the Android log at four levels, with debug output gated by a process-wide
 * flag. In debug mode each tag is the optional environment prefix followed by the caller's simple
 * class name, found by walking the stack trace. Otherwise the tag is just the prefix, or empty.
 * Null messages are replaced with a placeholder first.
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

/*
※使い方

	import jp.co.cyvitec.plugin.util.LogMng;

	LogMng.debug();	/ デバッグモード入 情報ログ類が出力される
	LogMng.debug(false);	/ デバッグモード切 デバッグログがOFFになる
	LogMng.isDebug();	/ デバッグモードか否かの戻り値(真偽値)
	LogMng.undebug();	/ デバッグログがOFFになる

	LogMng.logInfo("interval java");	/インフォログ他を出力する
	LogMng.logDebug("debug java");		/デバッグログを出力する
	LogMng.logError("java " + e.toString());	/エラーログを出力する
	LogMng.logWarn("warn java");		/警告ログを出力する

*/

public class LogMng {
    /**
     * Static, so one call to debug changes every caller; it gates logDebug and the class-name part
     * of every tag.
     */
    private static boolean mDebug = false;
    /**
     * Each helper adds this to the index it passes on, counting its own frame, so the final index
     * lands on the caller of the public method.
     */
    private static final int BASE_STACK_NUM = 1;

    public static void debug() {
        debug(true);
    }
    public static void undebug() {
        debug(false);
    }

    public static void debug(boolean flag) {
        mDebug = flag;
    }

    public static boolean isDebug() {
        return mDebug;
    }

    public static void logInfo(String message) {

        message = safeNullString(message);

        // Trace: 1 becomes 2, 3, 4, 5 through the helpers and the read uses index 6; frames 0 to 5
        // are both getStackClassName overloads, getDebugClassName, both getTagName overloads and
        // logInfo, so index 6 is the caller.
        Log.i(getTagName(BASE_STACK_NUM), message );
    }

    public static void logInfo(String message, String environment) {

        message = safeNullString(message);

        // This path skips one getTagName overload, so it reads index 5, which is again the caller.
        Log.i(getTagName(BASE_STACK_NUM, environment), message );
    }


    public static void logDebug(String message) {
        // Returning first avoids the stack walk when debug output is off.
        if (!mDebug){
            return;
        }

        message = safeNullString(message);

        Log.d(getTagName(BASE_STACK_NUM), message );
    }

    public static void logDebug(String message, String environment) {
        if (!mDebug){
            return;
        }

        message = safeNullString(message);

        Log.d(getTagName(BASE_STACK_NUM, environment), message );
    }

    public static void logError(String message) {

        message = safeNullString(message);

        Log.e(getTagName(BASE_STACK_NUM), message );
    }

    public static void logError(String message, String environment) {

        message = safeNullString(message);

        Log.e(getTagName(BASE_STACK_NUM, environment), message );
    }

    public static void logWarn(String message) {

        message = safeNullString(message);

        Log.w(getTagName(BASE_STACK_NUM), message );
    }

    public static void logWarn(String message, String environment) {

        message = safeNullString(message);

        Log.w(getTagName(BASE_STACK_NUM, environment), message );
    }

    private static String safeNullString(String str) {

        if (str == null) {
            // Android's Log calls are not given a null message; the placeholder is logged instead.
            str = "[null]";
        }
        return str;
    }

    private static String getTagName(int stackNum) {
        return getTagName(stackNum + BASE_STACK_NUM, "");
    }

    private static String getTagName(int stackNum, String environment) {
        return environment + getDebugClassName(stackNum + BASE_STACK_NUM);
    }

    private static String getDebugClassName(int stackNum) {
        if (mDebug) {
            return getStackClassName(stackNum + BASE_STACK_NUM);
        } else {
            // Outside debug mode the stack is not walked, so tags hold only the environment
            // prefix.
            return "";
        }
    }

    private static String getStackClassName(int stackNum) {
        return getStackClassName(stackNum + BASE_STACK_NUM, false);
    }

    private static String getStackClassName(int stackNum, boolean fullClassName) {

        String className = "";

        try {
            StackTraceElement[] stackTrace = new Exception().getStackTrace();
            className = stackTrace[stackNum + BASE_STACK_NUM].getClassName();
            if (!fullClassName) {
                // Keeps the text after the last dot, e.g. "a.b.Outer$Inner" gives "Outer$Inner".
                className = className.split("\\.")[className.split("\\.").length - 1];
            }
        } catch (Exception e) {
            // An out-of-range index or other failure prints the trace and leaves an empty class
            // name.
            e.printStackTrace();
        }

        return className;
    }
}
