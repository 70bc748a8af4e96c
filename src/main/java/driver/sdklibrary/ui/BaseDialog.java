/*
 * Base for full-window activities that show a central view with id show, whose left and right
 * margins switch between landscape and portrait dimension values. onCreate applies the saved
 * language, sets the subclass layout, finds that view, sets margins for the current orientation,
 * runs initView, then stretches the window to match its parent; configuration changes reapply the
 * language and margins. Navigation helpers start other activities with transitions turned off, and
 * onDestroy dismisses the alert and cancels work tagged with this activity.
 */
package driver.sdklibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;

import driver.sdklibrary.R;
import driver.sdklibrary.api.http.HttpRequestManager;
import driver.sdklibrary.util.AlertDialogManager;
import driver.sdklibrary.util.LocaleUtils;

public abstract class BaseDialog extends FragmentActivity {

    protected Context context;
    protected View showView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.applySavedLanguage(getApplication());

        setContentView(getLayoutId());
        this.context = this;

        // showView must be found before handleOrientation, since adjustMargins reads its layout
        // params; a layout without R.id.show fails there with NullPointerException.
        showView = findView(R.id.show);

        handleOrientation();
        // Unlike BaseActivity, margins are set before initView runs.
        initView();

        // The window is widened to fill the screen after the content is set.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        Log.d("BaseDialog", "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * 屏幕横竖屏切换控制
     */
    public void handleOrientation() {
        // Orientations other than landscape or portrait leave the margins as they are.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("BaseDialog", "changeScreen  横屏");
            adjustMargins(true);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("BaseDialog", "changeScreen  竖屏");
            adjustMargins(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.applySavedLanguage(getApplication());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            Log.d("BaseDialog", "onConfigurationChanged\t横屏");
            adjustMargins(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            Log.d("BaseDialog", "onConfigurationChanged\t竖屏");
            adjustMargins(false);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    @Override
    protected void onDestroy() {
        AlertDialogManager.dismissAlert();
        Picasso.with(context).cancelTag(this);
        HttpRequestManager.getInstance().cancel(this);
        super.onDestroy();
    }

    public void openActivity(Class<?> targetActivity) {

        openActivity(targetActivity, null);
    }

    /**
     * Extras are copied from the given Intent with putExtras; null means no extras, and the
     * opening animation is turned off right after starting.
     */
    public void openActivity(Class<?> targetActivity, Intent extras) {

        Intent intent = new Intent(this, targetActivity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        disableTransition();
    }

    public void openActivityForResult(Class<?> targetActivity, int requestCode) {

        openActivityForResult(targetActivity, null, requestCode);
    }

    public void openActivityForResult(Class<?> targetActivity, Intent extras, int requestCode) {

        Intent intent = new Intent(this, targetActivity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, requestCode);
        disableTransition();
    }

    public void disableTransition() {

        overridePendingTransition(0, 0);
    }

    protected <T extends View> T findView(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onBackPressed() {

        // Back closes the screen with no exit animation.
        finish();
        disableTransition();
    }

    /**
     * 根据横竖屏，设置不同的边距
     *
     * @param isLand 是否横屏
     */
    protected void adjustMargins(boolean isLand) {
        // The cast needs showView's parent to be a FrameLayout, or a ClassCastException follows.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) showView.getLayoutParams();
        if (isLand) {
            // Returns early when the left margin already equals the target, skipping relayout;
            // with a landscape target of 40px, leftMargin 40 changes nothing, while 24 becomes
            // left 40 with top and bottom 0.
            if (layoutParams.leftMargin == (int) getResources().getDimension(R.dimen.dialog_left_margin)) {
                return;
            }
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.dialog_left_margin),
                    0,
                    (int) getResources().getDimension(R.dimen.dialog_right_margin),
                    0);
        } else {
            if (layoutParams.leftMargin == (int) getResources().getDimension(R.dimen.dialog_left_profit_margin)) {
                return;
            }

            layoutParams.setMargins((int) getResources().getDimension(R.dimen.dialog_left_profit_margin),
                    0,
                    (int) getResources().getDimension(R.dimen.dialog_right_profit_margin),
                    0);
        }
        // requestLayout makes the changed margins take effect on screen.
        showView.requestFocus();
        showView.requestLayout();
        Log.d("BaseDialog", "setLandScrren\tisLand=" + isLand);
    }
}
