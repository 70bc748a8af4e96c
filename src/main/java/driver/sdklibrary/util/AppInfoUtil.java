/*
 * Reads the running app's version code and name from the package manager, returning 0 or an empty
 * string when the lookup fails, and converts dp values to pixels.
 */
package driver.sdklibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用版本与尺寸换算工具类
 */

public class AppInfoUtil {
    /**
     * 当前应用的版本号，读取失败时返回0
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 当前应用的版本名，读取失败时返回空串
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * dp值转换为像素
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 instead of being cut down to 4.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Asks for the app's own package with flags 0. On NameNotFoundException it prints the trace
     * and returns null, which both getters turn into their defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
