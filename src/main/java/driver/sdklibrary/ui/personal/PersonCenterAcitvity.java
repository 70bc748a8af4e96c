/*
 * Shows the logged-in user's nickname, id, coin balance and avatar from the shared HttpConfig
 * session bean, and lets the user rename themselves, replace the avatar, and open the message,
 * settings, order, contact and guest-upgrade screens. The avatar flow chains several results:
 * permission request 100 opens a bottom picker, the camera (1) or gallery (2) returns an image,
 * camera shots are rotation-corrected on a background task, every image is cropped (3) into
 * userHeadFile, and the crop is uploaded with editAvatar. The unread-message red dot compares a
 * server count fetched on each resume with the count last stored in PrefsStore under the user id.
 * Server-confirmed edits are copied into the session bean and then redrawn by updateUserInfo.
 */
package driver.sdklibrary.ui.personal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import driver.sdklibrary.R;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.MessageCount;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.floatball.FloatBallManager;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.util.BitmapUtils;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.DialogManager;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.util.PermissionUtils;
import driver.sdklibrary.util.StorageUtils;
import driver.sdklibrary.view.CircleImageView;
import driver.sdklibrary.view.ImagePickDialog;

import java.io.File;
import java.util.Date;

/**
 * Built on BaseDialog and acts as its own click listener for every tappable view, dispatching in
 * onClick by view id.
 */
public class PersonCenterAcitvity extends BaseDialog implements View.OnClickListener {

    /**
     * Count last marked as read, loaded from PrefsStore under the user id each time refreshRedDot
     * runs.
     */
    private int unreadCount;
    /**
     * Server-side message count; -1 means the server count has not arrived yet, so the red dot is
     * left as the layout sets it and opening messages stores nothing.
     */
    private int lastReadCount = -1;//同步网络消息数量
    /**
     * Crop output file, created once on the first avatar pick and reused; its contents are what
     * editAvatar uploads after result code 3.
     */
    private File userHeadFile;
    private TextView redDotView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_person_center;
    }

    @Override
    protected void initView() {


        // The float ball's last screenshot becomes the window background; when there is none, the
        // layout's own background stays.
        if (FloatBallManager.lastScreenshot != null) {

            getWindow().setBackgroundDrawable((new BitmapDrawable(FloatBallManager.lastScreenshot)));
        }
        // Orientations other than landscape and portrait leave the margins as the layout sets
        // them.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustMargins(true);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            adjustMargins(false);
        }

        findView(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PersonCenterAcitvity.this.onBackPressed();
            }
        });
        // Fields are bound before bindClickListeners, which registers listeners on them and fills
        // them through updateUserInfo.
        messageIcon = findViewById(R.id.iv_message);
        settingIcon = findViewById(R.id.iv_setting);
        avatarView = findViewById(R.id.iv_touxiang);
        nicknameLayout = findViewById(R.id.ll_nickname);
        changeNameLayout = findViewById(R.id.ll_changename);
        orderButton = findViewById(R.id.ll_ordes);
        contactButton = findViewById(R.id.ll_contact);
        topUpButton = findViewById(R.id.ll_top_up);
        upgradeButton = findViewById(R.id.ll_upgrade);
        nicknameText = findViewById(R.id.tv_nick_name);
        idText = findViewById(R.id.tv_id);
        coinsText = findViewById(R.id.tv_coins);
        changeNameEdit = findViewById(R.id.edi_change_name);
        redDotView = findView(R.id.tv_reddot);
        bindClickListeners();

    }

    private ImageView messageIcon;
    private ImageView settingIcon;
    private CircleImageView avatarView;
    private LinearLayout nicknameLayout;//昵称布局
    private LinearLayout changeNameLayout;//修改用户名布局
    private Button orderButton;//商场订单
    private Button contactButton;//联系我们
    private Button topUpButton;//充值
    private Button upgradeButton;//游客升级
    private TextView nicknameText;//昵称
    private TextView idText;//id：
    private TextView coinsText;//充值币
    private EditText changeNameEdit;//修改用户名
    private String logTag = "PersonCenterAcitvity";


    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn first with the count from the previous resume so the dot is right at once, then
        // again when the fresh count arrives; failures show no toast and keep the old count.
        refreshRedDot();
        SdkApi.getMessageCount(this, this, new ResultCallback<MessageCount>(new RequestOptions(context).setCheckLogin(false).setShowFailureToast(false)) {

            @Override
            public void onSuccess2(MessageCount bean, int id) {
                super.onSuccess2(bean, id);
                lastReadCount = bean.getData();
                refreshRedDot();
            }
        });
    }

    /**
     * Hides the dot only when the stored and server counts match: server 7 with stored 7 hides it,
     * server 9 with stored 7 shows it.
     */
    private void refreshRedDot() {
        if (lastReadCount != -1) {
            unreadCount = PrefsStore.getIntPref(HttpConfig.getHttpBean().getData().getId());
            if (unreadCount == lastReadCount) {
                redDotView.setVisibility(View.INVISIBLE);
            }else{
                redDotView.setVisibility(View.VISIBLE);
            }
        }
    }

    //点击事件监听
    private void bindClickListeners() {
        messageIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        topUpButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        changeNameLayout.setOnClickListener(this);
        updateUserInfo(true);
    }

    //显示用户基本信息
    private void updateUserInfo(final boolean needLoadImage) {
        nicknameText.setText(HttpConfig.getHttpBean().getData().getNickname());
        idText.setText(getResources().getString(R.string.pc_prefix_id) + HttpConfig.getHttpBean().getData().getId());
        String funds = HttpConfig.getHttpBean().getData().getFunds() + "";
        if (TextUtils.isEmpty(funds)) {
            coinsText.setText("Coins:" + 0);
        } else {
            coinsText.setText(String.format("Coins:" + "%s", HttpConfig.getHttpBean().getData().getFunds()));
        }
        if (needLoadImage) {
            // Posted so the avatar view has been laid out and resize gets its real width and
            // height.
            avatarView.post(new Runnable() {

                @Override
                public void run() {
                    Picasso.with(context).load(HttpConfig.getHttpBean().getData().getAvatar()).tag(this).error(R.drawable.head).
                            placeholder(R.drawable.head).config(Bitmap.Config.RGB_565).resize(avatarView.getWidth(), avatarView.getHeight()).
                            centerCrop().into(avatarView);
                }
            });
        }
        // A value of 0 hides the upgrade button; for any other value its visibility is left
        // unchanged.
        if (HttpConfig.getHttpBean().getData().getIs_demo() == 0) {
            upgradeButton.setVisibility(View.GONE);
        }

    }


    // 点击事件定义
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_message) {
            openActivity(NoticeListDialog.class);
            // 点击消息之后就可以清除红点了
            if (lastReadCount != -1) {
                PrefsStore.putIntPref(HttpConfig.getHttpBean().getData().getId(), lastReadCount);
            }

        } else if (viewId == R.id.iv_setting) {
            Intent settingIntent = new Intent(this, SettingsActivity.class);
            overridePendingTransition(0, 0);
            // A RESULT_OK for request 102 also finishes this screen in onActivityResult.
            startActivityForResult(settingIntent, 102);

        } else if (viewId == R.id.iv_touxiang) { // 修改头像的点击事件
            // Only after all three permissions are granted does permissionListener receive code
            // 100 and open the picker.
            PermissionUtils.requestMultiplePermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },100,permissionListener);

        } else if (viewId == R.id.ll_nickname) {//修改用户名称
            // Switches to edit mode with the current nickname prefilled.
            String nickName = nicknameText.getText().toString();
            nicknameLayout.setVisibility(View.GONE);
            changeNameLayout.setVisibility(View.VISIBLE);
            changeNameEdit.setText(nickName);

        } else if (viewId == R.id.ll_changename) {
            String nickName = changeNameEdit.getText().toString();
            // An unchanged or empty name just leaves edit mode without a request; any other name
            // must be 4 to 15 characters inclusive, so "abc" (3) shows a toast and stays in edit
            // mode.
            if (nickName.equals(HttpConfig.getHttpBean().getData().getNickname())) {
                changeNameLayout.setVisibility(View.GONE);
                nicknameLayout.setVisibility(View.VISIBLE);
                return;
            } else if (TextUtils.isEmpty(nickName)) {
                changeNameLayout.setVisibility(View.GONE);
                nicknameLayout.setVisibility(View.VISIBLE);
            } else if (nickName.length() < 4 || nickName.length() > 15) {
                ToastUtil.showToast(context, R.string.pc_username_len);
                return;
            } else {
                //修改用户名称
                SdkApi.editNickname(this, this, HttpConfig.getHttpBean().getData().getId(), nickName, HttpConfig.getHttpBean().getData().getToken(), new ResultCallback<HTTPBean>(new RequestOptions(context)) {

                    @Override
                    public void onSuccess2(HTTPBean bean, int id) {
                        super.onSuccess2(bean, id);
                        HttpConfig.getHttpBean().getData().setNickname(bean.getData().getNickname());
                        HttpConfig.getHttpBean().getData().setFunds(bean.getData().getFunds());
                        updateUserInfo(false);
                        changeNameLayout.setVisibility(View.GONE);
                        nicknameLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLogicError(HTTPBean bean, int code) {
                        // Edit mode is closed before the base error handling so the screen returns
                        // to the read-only nickname.
                        changeNameLayout.setVisibility(View.GONE);
                        nicknameLayout.setVisibility(View.VISIBLE);
                        super.onLogicError(bean, code);
                    }
                });
            }
        } else if (viewId == R.id.ll_ordes) {
            Intent intent = new Intent(this, RechargeRecordsActivity.class);
            overridePendingTransition(0, 0);
            startActivity(intent);
        } else if (viewId == R.id.ll_contact) {
            Intent intent = new Intent(this, ContactAcitvity.class);
            overridePendingTransition(0, 0);
            startActivity(intent);
        } else if (viewId == R.id.ll_top_up) {

        } else if (viewId == R.id.ll_upgrade) {//游客升级
            // A RESULT_OK for request 101 refreshes the text fields without reloading the avatar.
            openActivityForResult(UpgradeDialog.class, 101);
        }
    }


    /**
     * Shared by the permission request and onRequestPermissionsResult; only request code 100
     * triggers an action.
     */
    private PermissionUtils.PermissionCallback permissionListener = new PermissionUtils.PermissionCallback() {

        @Override
        public void onGranted(int requestCode) {
            switch (requestCode) {
                case 100:
                    showAvatarPicker();
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Each picker choice dismisses the bottom dialog through onCancel before starting the camera
     * or gallery.
     */
    private void showAvatarPicker() {
        if (userHeadFile == null) {
            String sdcardPath = StorageUtils.getCacheDirPath(context);
            String headPath = StorageUtils.createFileIfAbsent(sdcardPath, "userHead.jpg");
            userHeadFile = new File(headPath);
        }
        DialogManager.showBottomDialog(context, new ImagePickDialog.ImagePickOptions.ImagePickListener() {
            @Override
            public void onTakePhoto() {
                onCancel();
                takePhoto();
            }

            @Override
            public void onPickFromGallery() {
                onCancel();
                pickFromGallery();
            }

            @Override
            public void onCancel() {
                DialogManager.dismissBottomDialog();
            }
        });
    }

    /**
     * Set by takePhoto before the camera starts, then read when result 1 arrives and inside
     * CompressTask.
     */
    private String cameraImagePath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so cancelling any step of the avatar chain
        // ends it with no upload.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // The gallery image is cropped straight into userHeadFile without compression.
                cropImage(data.getData(), Uri.fromFile(userHeadFile));
            } else if (requestCode == 1) {
                // Camera shots are first rotation-corrected off the UI thread; the task then
                // starts the crop.
                new CompressTask().execute(cameraImagePath);
            } else if (requestCode == 3) {

                // The crop has written userHeadFile, which is uploaded; on success the new avatar
                // URL and funds go into the session bean and the image is reloaded.
                SdkApi.editAvatar(this, this, HttpConfig.getHttpBean().getData().getId(), userHeadFile, HttpConfig.getHttpBean().getData().getToken(), new ResultCallback<HTTPBean>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(HTTPBean bean, int id) {
                        super.onSuccess2(bean, id);
                        HttpConfig.getHttpBean().getData().setAvatar(bean.getData().getAvatar());
                        HttpConfig.getHttpBean().getData().setFunds(bean.getData().getFunds());
                        updateUserInfo(true);
                    }

                });
            } else if (requestCode == 101) { //游客升级
                updateUserInfo(false);

            } else if (requestCode == 102) {
                finish();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils decides from the grant results whether to call
        // permissionListener.onGranted.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionListener);
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    /**
     * An empty cache path shows the no-sdcard toast; when no camera app resolves the intent,
     * nothing happens.
     */
    public void takePhoto() {
        String sdcardPath = StorageUtils.getCacheDirPath(context);
        if (!TextUtils.isEmpty(sdcardPath)) {// 表示有卡
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Named from the current time to the second, so each shot gets a new file in the
                // cache directory.
                String fileName = "IMG_" + DateUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".jpg";
                cameraImagePath = StorageUtils.createFileIfAbsent(sdcardPath, fileName);
                String providerAuthority = getPackageName() + ".provider";
                Uri uri = null;
                // From Android M the file is shared through a FileProvider with the authority
                // package name plus ".provider"; earlier versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(context, providerAuthority, new File(cameraImagePath));
                } else {
                    uri = Uri.fromFile(new File(cameraImagePath));
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(cameraIntent, 1);
            }
        } else {
            ToastUtil.showToast(context, R.string.sdcardno);// 手机没有sdcard卡
        }
    }

    /**
     * Asks a crop activity for a square 600x600 JPEG written to output rather than returned in the
     * intent; its result arrives as request code 3.
     */
    private void cropImage(Uri uri, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop app read a content URI that this app only granted to itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        startActivityForResult(intent, 3);
    }

    private Uri getMediaUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // MediaStore no longer takes a file path
            return FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
        }
        Uri uri = null;
        String absolutePath = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        String[] projection = new String[]{Media._ID};
        String where = Media.DATA + "=? ";
        Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, projection, where,
                new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(Media._ID);
            int imageId = cursor.getInt(columnIndex);
            uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), imageId
                    + "");
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(Media.DATA, absolutePath);
                uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // The cursor is closed on both the found and not-found paths.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Decodes and rotates on a background thread, then starts the crop on the UI thread in
     * onPostExecute.
     */
    private class CompressTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... params) {// 压缩
            return compressImage(params);
        }

        @Override
        protected void onPostExecute(File value) {
            onCompressed(value);
        }

        /**
         * Works from cameraImagePath; with EXIF rotation 0 the original file is returned
         * untouched, otherwise it is decoded sampled to a 480x800 bound, rotated, and written to a
         * new time-named file with a size limit of 1024L.
         */
        protected File compressImage(String... filePath) {
            int rotation = BitmapUtils.getExifRotation(cameraImagePath);
            File result;
            if (rotation != 0) {
                Bitmap bitmap = BitmapUtils
                        .decodeSampledBitmap(cameraImagePath, 480, 800);
                bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
                String path = StorageUtils.getCacheDirPath(context);
                String filename =
                        "IMG_" + DateUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".jpg";
                filename =
                        StorageUtils.createFileIfAbsent(path, filename);

                BitmapUtils.compressToFile(bitmap, filename, 1024L);
                result = new File(filename);
            } else {
                result = new File(cameraImagePath);
            }
            return result;
        }

        /**
         * The compressed file is turned into a media URI so the crop app can read it, and the crop
         * output goes to userHeadFile.
         */
        protected void onCompressed(File file) {
            cropImage(getMediaUri(file), Uri.fromFile(userHeadFile));
            super.onPostExecute(file);
        }
    }
}
