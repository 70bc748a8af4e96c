/*
 * Writes an error message to the Android log under the OkHttp tag, but only while the static
 * enabled flag is true.
 */
package driver.sdklibrary.logging;

import android.util.Log;

/**
 * 自定义日志工具类
 */

public class OkHttpLogger {
    /**
     * 是否开启
     */
    private static boolean enabled = false;

    /**
     * 记录错误信息
     */
    public static void logError(String message) {
        if (enabled) {
            Log.e("OkHttp", message);
        }
    }
}
