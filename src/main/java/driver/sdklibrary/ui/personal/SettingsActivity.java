/*
 * Settings screen with back, sign-out, a notification toggle, a cache-size readout with clearing,
 * and the app version. Clicks from the registered views go to the single onClick, which dispatches
 * on view id. Sign-out and cache clearing each wait for a DialogManager confirmation.
 * ClearCacheTask does the file work off the main thread: its Boolean argument decides whether
 * external files are deleted before the total cache size is measured. The resulting size string is
 * then written to the cache label.
 */
package driver.sdklibrary.ui.personal;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import driver.sdklibrary.R;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.util.AlertDialogManager;
import driver.sdklibrary.util.AppInfoUtil;
import driver.sdklibrary.util.DialogManager;
import driver.sdklibrary.util.FileUtils;

public class SettingsActivity extends BaseDialog implements View.OnClickListener {
    private String tag = "SettingsActivity";
    private ImageView notificationIcon;
    /**
     * The toggle is tracked only in memory; it starts false, paired with the open drawable set in
     * initView.
     */
    private boolean notificationOn = false;
    private TextView clearCacheText;


    @Override
    protected int getLayoutId() {
        return R.layout.sdk_settings;
    }

    @Override
    protected void initView() {
        ImageView icBack = findViewById(R.id.ic_back);
        notificationIcon = findViewById(R.id.ic_notification);
        TextView version = findViewById(R.id.tv_version);
        clearCacheText = findViewById(R.id.tv_clear_cache);
        TextView signOut = findViewById(R.id.tv_sign_out);

        RelativeLayout reClearCache = findViewById(R.id.re_clear_Cache);
        RelativeLayout reLike = findViewById(R.id.re_like);
        RelativeLayout shareLayout = findViewById(R.id.re_share);

        icBack.setOnClickListener(this);
        signOut.setOnClickListener(this);
        notificationIcon.setOnClickListener(this);
        reClearCache.setOnClickListener(this);
        reLike.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

        notificationIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_notifications_open));
        version.setText(AppInfoUtil.getVersionName(this));

        // Only measures the cache size, nothing is deleted
        new ClearCacheTask().execute(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called after super so that leaving this screen plays no transition animation.
        this.overridePendingTransition(0, 0);
    }

    private void showSignOutDialog() {
        // The first listener only dismisses; the second dismisses, logs out through SDKManager and
        // returns RESULT_OK so the caller can react to the sign-out.
        DialogManager.showDialog(true, getString(R.string.set_hint_sign_out),
                null, getString(R.string.set_ok), v -> {
                    DialogManager.dismissDialog();
                }, v -> {
                    DialogManager.dismissDialog();
                    SDKManager.getInstance().loginOff();
                    setResult(RESULT_OK);
                    finish();
                }, context);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ic_back) {
            finish();

        } else if (viewId == R.id.tv_sign_out) {
            showSignOutDialog();


        } else if (viewId == R.id.ic_notification) {
            // The flag and the drawable flip together; nothing else in this class reads the flag.
            if (notificationOn) {
                notificationOn = false;
                notificationIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_notifications_open));
            } else {
                notificationOn = true;
                notificationIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_notifications_close));
            }

        } else if (viewId == R.id.re_clear_Cache) {
            showClearCacheDialog();
        }
    }

    private void showClearCacheDialog() {
        DialogManager.showDialog(true, getString(R.string.are_you_sure_clear),
                null, getString(R.string.set_ok), v -> DialogManager.dismissDialog(), v -> {
                    // true makes the task delete external files before measuring, unlike the
                    // measuring-only run started from initView.
                    new ClearCacheTask().execute(true);
                    DialogManager.dismissDialog();
                }, context);
    }

    private class ClearCacheTask extends AsyncTask<Boolean, Boolean, String> {
        @Override
        protected String doInBackground(Boolean... clear) {
            return clearCache(clear);
        }

        @Override
        protected void onPostExecute(String result) {
            onCacheCleared(result);
        }

        @Override
        protected void onPreExecute() {
            // The alert stays up for the length of the task and is dismissed in onCacheCleared.
            AlertDialogManager.showAlert(SettingsActivity.this);
            super.onPreExecute();
        }

        /**
         * Runs on the background thread; the size is measured after any deletion, so the returned
         * string reflects what is left.
         */
        protected String clearCache(Boolean... clear) {
            if (clear[0]) {
                FileUtils.clearExternalFiles(getApplicationContext());
            }
            return FileUtils.getTotalCacheSize(SettingsActivity.this.context);
        }

        /**
         * Reached from onPostExecute on the main thread, so updating clearCacheText here is
         * allowed.
         */
        protected void onCacheCleared(String size) {
            super.onPostExecute(size);
            clearCacheText.setText(size);
            AlertDialogManager.dismissAlert();
        }
    }
}
