/*
 * Shows the quick-play id and recovery number from the launch intent, saves a JPEG of the window
 * once permission request 8 is granted, and reports the quick-play login to the static listener.
 * Control runs from initView, which posts the permission request, through permissionCallback to
 * ScreenshotTask, whose result is stored in screenshotSuccess. The confirm button and the back key
 * both read that flag to choose the message of the closing dialog, and that dialog's button
 * finishes the activity. onDestroy then records a tracking event and calls loginListener with data
 * from loginInfo, so the "LOGIN_INFO" extra must be present.
 */
package driver.sdklibrary.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;

import driver.sdklibrary.MessageMap;
import driver.sdklibrary.R;
import driver.sdklibrary.bean.LoginUser;
import driver.sdklibrary.bean.LogincallBack;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.interfaces.OnLoginListener;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.DialogManager;
import driver.sdklibrary.util.PermissionUtils;
import driver.sdklibrary.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog shown after a quick login, showing the quick-play id and recovery number. It saves a
 * screenshot of itself once the storage permission is granted, and reports login success only when
 * it is destroyed for good.
 */
public class QuicklyLoginInfoActivity extends BaseDialog {

    /**
     * Read from the "LOGIN_INFO" extra in initView and used only in notifyLoginSuccess, which
     * dereferences it; a missing extra leaves it null.
     */
    private LogincallBack loginInfo;
    /**
     * Stays false until ScreenshotTask reports a saved file, so pressing confirm before the save
     * completes, or after the permission is denied, shows the failure message.
     */
    private boolean screenshotSuccess;

    /**
     * Static and set by the caller before launch. onDestroy dereferences it unless a configuration
     * change recreates the dialog, so it must be non-null by the time this dialog closes.
     */
    public static OnLoginListener loginListener;

    public QuicklyLoginInfoActivity() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_quickly_info;
    }

    @Override
    protected void initView() {
        Log.d("QuicklyLogin", "onCreate");
        loginInfo = (LogincallBack) getIntent().getSerializableExtra("LOGIN_INFO");
        // Both numbers fall back to -1 when their extra is missing, and that -1 is then shown as
        // given.
        int quicklyId = getIntent().getIntExtra("QUICKLY_UID", -1);
        int restoreNumber = getIntent().getIntExtra("QUICKLY_RESTORE_NUMBER", -1);
        ((TextView)findView(R.id.tv_quickly_id)).setText(String.format(getString(R.string.quick_play_id),String.valueOf(quicklyId)));
        ((TextView)findView(R.id.tv_recovery_no)).setText(String.format(getString(R.string.quick_play_recovery_no),String.valueOf(restoreNumber)));
        Button ibConfirm = findView(R.id.ib_confirm);
        ibConfirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreenshotDialog();
            }
        }) ;
        // Posting to the view runs the request on a later main-thread pass after initView returns,
        // so the texts are set before any permission prompt appears.
        ibConfirm.post(new Runnable() {
            @Override
            public void run() {
                // 请求码 8：保存截图所需权限
                PermissionUtils.requestPermission(QuicklyLoginInfoActivity.this, 8,
                        permissionCallback);
            }
        });


    }

    private void showScreenshotDialog() {
        // The message is chosen from screenshotSuccess at the moment of the click; an open dialog
        // does not change if the save finishes later.
        DialogManager.showDialog(false, screenshotSuccess ?
                        getString(R.string.quick_play_screenshot_success)
                        : getString(R.string.quick_play_screenshot_failed),
                null, "", null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishing leads to onDestroy, which is where the login is reported.
                        DialogManager.dismissDialog();
                        finish();
                    }
                }, context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back does not close the activity directly: it opens the same dialog as confirm and
        // returns false, so the activity closes through that dialog's button.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showScreenshotDialog();
        }else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {

        @Override
        public void onGranted(int requestCode) {
            // Other request codes are ignored, so only request 8 starts a capture.
            if (requestCode == 8) {
                new ScreenshotTask().execute();
            }
        }
    };


    private class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {
        // 截图
        Bitmap screenshot;
        View decorView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The drawing cache is built on the main thread in onPreExecute, and only the
            // resulting bitmap is handed to doInBackground.
            decorView = getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache();
            screenshot = decorView.getDrawingCache();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveScreenshot(screenshot);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            screenshotSuccess = result;
            // The cache is destroyed only after saving, because the bitmap passed to
            // saveScreenshot is the cache's own bitmap.
            decorView.destroyDrawingCache();
        }
    }


    private boolean saveScreenshot(Bitmap bitmap) {
        try {
            // The name is the current time in milliseconds followed by ".jpg".
            String fileName = System.currentTimeMillis() + ".jpg";
            String appdir = StorageUtils.getFilesDirPath(context, Environment.DIRECTORY_DCIM);
            File screenshot = new File(appdir, fileName);
            // When the target file is missing, the directory chain is created first; mkdirs does
            // nothing harmful if it already exists.
            if (!screenshot.exists()) {
                File dcimFile = new File(appdir);
                dcimFile.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(screenshot);
            try {
                // Quality 100 is the highest JPEG setting; close sits in finally so the stream is
                // released even if compressing throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            try {

                // A failed copy into the media store only prints the stack trace and does not
                // change the true result.
                MediaStore.Images.Media.insertImage(getContentResolver(),
                        screenshot.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // 最后通知图库更新保存完毕
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + screenshot.getAbsolutePath())));

            // Any other exception, including one from a null bitmap in compress, is caught below
            // and gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils receives the raw result and the same callback, so a grant for request 8
        // reaches onGranted and starts the capture.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onDestroy() {
        Log.d("QuicklyLogin", "onDestroy");
        // Login success is reported from onDestroy, so it fires however the dialog ends, but not
        // when a configuration change destroys it only to recreate it.
        if (!isChangingConfigurations()) {
            // The event name is the label MessageMap.loginLabels holds for TYPE_QUICK_PLAY.
            notifyLoginSuccess(loginInfo,MessageMap.loginLabels.get(AccountDao.AccountType.TYPE_QUICK_PLAY));
        }
        super.onDestroy();
    }

    private void notifyLoginSuccess(LogincallBack loginInfo,String eventName){
        // The tracking event is sent before the listener is called.
        trackLoginEvent(loginInfo.getAccount(),eventName);
        LoginUser loginUser = new LoginUser(loginInfo.getToken(), loginInfo.getId(), loginInfo.getNickname());
        loginListener.loginSuccess(loginUser);
    }



    private void trackLoginEvent(String account,String eventName) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("username", account);
        // The current time is formatted with DateUtils.dateTimePattern and sent as text.
        eventValue.put("loginsucces_time", String.valueOf(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern)));
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
    }



}
