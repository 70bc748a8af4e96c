/*
 * A single manager, built from the application context, owns at most one float-ball view at a
 * time. attachToActivity first detaches any ball it placed before, then, only while PrefsStore
 * reports a login, adds a new ImageView to the activity's decor view. Tapping it captures the
 * screen into the static lastScreenshot and opens PersonCenterAcitvity.
 */
package driver.sdklibrary.floatball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import driver.sdklibrary.R;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.ui.personal.PersonCenterAcitvity;
import driver.sdklibrary.util.AppInfoUtil;
import driver.sdklibrary.util.StatusBarUtils;

/**
 * 悬浮球管理类：登录后在当前Activity左上角显示悬浮球，点击进入个人中心
 */

public class FloatBallManager {
    private static FloatBallManager instance;
    /**
     * Screenshot of the activity the ball was tapped on; PersonCenterAcitvity uses it as background.
     */
    public static Bitmap lastScreenshot;

    private final Context appContext;
    private ImageView floatBall;

    private FloatBallManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        this.appContext = context.getApplicationContext();
    }

    public static synchronized FloatBallManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatBallManager(context);
        }
        return instance;
    }

    /**
     * 把悬浮球放到activity上；未登录时只移除已有的悬浮球
     */
    public void attachToActivity(final Activity activity) {
        // Runs before the login check, so calling this after logout also clears a ball left on an
        // earlier activity.
        removeFloatBall();
        if (!PrefsStore.isLoggedIn()) {
            return;
        }
        // Cast to FrameLayout so the ball can be placed with FrameLayout gravity over the whole
        // window.
        final FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        ImageView ball = new ImageView(activity);
        ball.setImageResource(R.drawable.sdk_float_ball);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastScreenshot = takeScreenshot(decorView, v);
                activity.startActivity(new Intent(activity, PersonCenterAcitvity.class));
            }
        });
        int size = AppInfoUtil.dpToPx(appContext, 48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.START);
        // Pushes the ball below the status bar by its height when it is visible, so it isn't drawn
        // under it.
        params.topMargin = StatusBarUtils.getStatusBarHeightIfVisible(activity);
        decorView.addView(ball, params);
        floatBall = ball;
    }

    /**
     * 从所在的activity上移除悬浮球
     */
    public void removeFloatBall() {
        if (floatBall != null && floatBall.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatBall.getParent()).removeView(floatBall);
        }
        floatBall = null;
    }

    /**
     * Draws the decor view (without the ball) into a bitmap; null when it has no size yet.
     */
    private static Bitmap takeScreenshot(View decorView, View ball) {
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes a pixel: a 1080 x 1920 window takes 1080 x 1920 x 4 = 8,294,400
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The ball is hidden only while drawing, so it does not appear in the screenshot.
        ball.setVisibility(View.INVISIBLE);
        decorView.draw(new Canvas(bitmap));
        ball.setVisibility(View.VISIBLE);
        return bitmap;
    }
}
