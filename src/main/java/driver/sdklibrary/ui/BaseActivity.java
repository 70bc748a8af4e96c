/*
 * Base activity for SDK screens: onCreate applies the saved language, sets the subclass layout,
 * runs initView and then calls onLandscape or onPortrait for the current orientation.
 * Configuration changes reapply the language and call the same hooks, and onDestroy dismisses the
 * alert and cancels Picasso loads and HTTP requests tagged with this activity.
 */
package driver.sdklibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.squareup.picasso.Picasso;

import driver.sdklibrary.api.http.HttpRequestManager;
import driver.sdklibrary.util.AlertDialogManager;
import driver.sdklibrary.util.LocaleUtils;

public abstract class BaseActivity extends FragmentActivity {

    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.applySavedLanguage(getApplication());
        context = this;
        setContentView(getLayoutId());
        // initView runs before the orientation hook, so onLandscape and onPortrait overrides can
        // use the views it sets up.
        initView();

        handleOrientation();
    }

    /**
     * 屏幕横竖屏切换处理
     */
    public void handleOrientation() {
        // Any orientation other than landscape or portrait calls neither hook.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscape();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortrait();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.applySavedLanguage(getApplication());

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            onLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            onPortrait();
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    /**
     * 横屏处理
     */
    public void onLandscape() {

    }

    /**
     * 竖屏处理
     */
    public void onPortrait() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras, not those
        // from creation.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        AlertDialogManager.dismissAlert();
        Picasso.with(context).cancelTag(this);
        HttpRequestManager.getInstance().cancel(this);
        super.onDestroy();
    }

    protected <T extends View> T findView(int id) {
        // Unchecked cast: a wrong target type fails with ClassCastException where the result is
        // assigned.
        return ((T) findViewById(id));
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(0, 0);
    }
}
