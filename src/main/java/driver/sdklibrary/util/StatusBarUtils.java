/*
 * Reports the status bar height in pixels from the platform dimen resource status_bar_height.
 * isNotFullScreen tests FLAG_FULLSCREEN on the window, and getStatusBarHeightIfVisible returns 0
 * when that flag is set.
 */
package driver.sdklibrary.util;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

/**
 * 系统状态栏信息工具类
 */

public class StatusBarUtils {
    /*
     * 是否不是全屏模式
     * */
    public static boolean isNotFullScreen(Activity context) {
        // Only the FLAG_FULLSCREEN bit is tested; other flags in the window attributes do not
        // affect the result.
        return (context.getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }
    public static int getStatusBarHeight(Application context) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        // getIdentifier returns 0 when the resource isn't found, and the height then falls back to
        // 0.
        if (identifier > 0) {
            return context.getResources().getDimensionPixelSize(identifier);
        }

        return 0;
    }
    public static int getStatusBarHeightIfVisible(Activity context) {
        boolean isNotFullScreen = isNotFullScreen(context);
        return isNotFullScreen ? getStatusBarHeight(context.getApplication()) : 0;
    }
}
