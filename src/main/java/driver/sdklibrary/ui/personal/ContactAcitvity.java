/*
 * Feedback form that lets the user attach up to five images and send them with contact details to
 * SdkApi.sendFeedback. The grid is backed by imageItems, whose last entry is the add tile. Tapping
 * it requests storage and camera permissions, then offers camera or gallery; the result comes back
 * in onActivityResult, which sets imagePath and starts ThumbnailTask. That task builds a thumbnail
 * and a compressed copy off the UI thread and inserts them before the add tile. On submit, the
 * compressed copies are gathered and uploaded, and a success page replaces the form.
 */
package driver.sdklibrary.ui.personal;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.util.AppInfoUtil;
import driver.sdklibrary.util.BitmapUtils;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.DialogManager;
import driver.sdklibrary.util.EmailValidator;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.util.PermissionUtils;
import driver.sdklibrary.util.StorageUtils;
import driver.sdklibrary.ui.BaseActivity;
import driver.sdklibrary.view.ImagePickDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题反馈
 */
public class ContactAcitvity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back;
	private Button iv_submit;
	private GridView gridView1;// 网格显示缩略图
	/**
	 * Backing list for the grid; the add tile (pathImage "add_pic", no savePath) stays last,
	 * because deletes never reach it and new images are inserted just before it.
	 */
	private List<HashMap<String, Object>> imageItems;
	private SimpleAdapter imageAdapter1;
	private EditText emailEdit;
	private EditText serverNumEdit;
	private EditText ignEdit;
	private EditText olderNoEdit;
	private EditText contactEdit;
	/**
	 * Created on the first opening of the picker and kept for the life of the activity.
	 */
	private File headFile;
	/**
	 * Source image path handed from onActivityResult to ThumbnailTask.
	 */
	private String imagePath;
	/**
	 * Output file chosen in takePhoto before the camera starts, so onActivityResult knows where
	 * the photo was written.
	 */
	private String capturePath;
	private String TAG = "ContactAcitvity";
	private View submitPage;
	private View successPage;
	private View returnButton;
	/**
	 * Request code 100 is the one the add tile uses; once every permission is granted, the photo
	 * picker opens. Other codes are ignored.
	 */
	private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
		@Override
		public void onGranted(int requestCode) {
			switch (requestCode) {
				case 100:
					showPhotoPicker();
					break;
				default:
					break;
			}

		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_contact;
	}

	@Override
	protected void initView() {
		gridView1 = findViewById(R.id.gridView_contact);
		iv_back = findViewById(R.id.iv_back);
		iv_submit = findViewById(R.id.iv_submit);
		emailEdit = findView(R.id.et_email);
		ignEdit = findView(R.id.et_ign);
		serverNumEdit = findView(R.id.et_servernum);
		olderNoEdit = findView(R.id.et_olderno);
		contactEdit = findView(R.id.edi_contact);
		submitPage = findView(R.id.summit_page);
		successPage = findView(R.id.summit_success_page);
		returnButton = findView(R.id.btn_return);
		bindClicks();
		initGrid();
	}

	private void initGrid() {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_add_n);
		imageItems = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", bitmap);
		map.put("pathImage", "add_pic");
		imageItems.add(map);
		// Only the "itemImage" key is bound, into imageView1 of each grid cell.
		imageAdapter1 = new SimpleAdapter(this, imageItems, R.layout.griditem_addpic, new String[]{"itemImage"},
				new int[]{R.id.imageView1});
		// SimpleAdapter cannot put a Bitmap into an ImageView by itself, so this binder does it;
		// returning false leaves other values to the default binding.
		imageAdapter1.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
		gridView1.setAdapter(imageAdapter1);
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Five images plus the add tile give six entries, and position 5 is then the add
				// tile, so a sixth image is refused with a toast. With three images, position 3 is
				// the add tile and opens the picker instead.
				if (imageItems.size() == 6 && position == 5) {
					Toast.makeText(ContactAcitvity.this,
							"shre max 5", Toast.LENGTH_SHORT)
							.show();
				} else if (position == imageItems.size() - 1) {// 点击的是添加图片
					// Asks for storage and camera access together under code 100; the picker opens
					// from permissionCallback, here or from onRequestPermissionsResult.
					PermissionUtils.requestMultiplePermissions(ContactAcitvity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 100, permissionCallback);
				} else {// 删除图片
					confirmDeleteImage(position);
				}
			}
		});
	}

	private void showPhotoPicker() {
		if (headFile == null) {
			String thumbDir = StorageUtils.getCacheDirPath(context);
			headFile = new File(StorageUtils.createFileIfAbsent(thumbDir, "userHead.jpg")); // 本地路径
		}
		// Both choices close the bottom dialog through onCancel before starting the camera or
		// gallery.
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

	public void pickFromGallery() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);// 照片选取意图
		pickIntent.setType("image/*");
		// Request code 2 marks a gallery pick in onActivityResult.
		startActivityForResult(pickIntent, 2);// 打开照片目录
	}

	/**
	 * Names the photo IMG_ plus a yyyyMMdd_HHmmss timestamp in the cache directory. If no app can
	 * handle the capture intent, nothing happens.
	 */
	public void takePhoto() {
		String thumbDir = StorageUtils.getCacheDirPath(context);
		if (!TextUtils.isEmpty(thumbDir)) {  // 有sd卡
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 拍照意图
			if (captureIntent.resolveActivity(getPackageManager()) != null) {
				String imgPath = StorageUtils.createFileIfAbsent(thumbDir, "IMG_" + DateUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".jpg");
				capturePath = imgPath;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From Android M on, the output is passed as a content URI from FileProvider,
					// whose authority (package name + ".provider") must match a provider the app
					// declares.
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, getPackageName() + ".provider", new File(imgPath)));
				}else {
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath)));
				}
				// Request code 1 marks a camera capture in onActivityResult.
				startActivityForResult(captureIntent, 1);// 调用照相机
			}
		} else {
			ToastUtil.showToast(context, R.string.sdcardno);
		}
	}

	/**
	 * Removes the entry at position only after the user confirms; the caller never passes the add
	 * tile's position.
	 */
	protected void confirmDeleteImage(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.contact_us_sure_deleter_imager);
		builder.setTitle(R.string.contact_us_hint);
		builder.setPositiveButton(R.string.contact_us_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				imageItems.remove(position);
				imageAdapter1.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.contact_us_cancle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void bindClicks() {
		iv_back.setOnClickListener(this);
		iv_submit.setOnClickListener(this);
		returnButton.setOnClickListener(this);
	}

	/**
	 * The back icon and the return button on the success page both leave the screen the same way.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_back) {
			super.onBackPressed();

		} else if (viewId == R.id.iv_submit) {
			submitContact();

		} else if (viewId == R.id.btn_return) {
			super.onBackPressed();
		}

	}

	/**
	 * Email, character name, server and content are required; the order number may be empty. The
	 * email must also pass EmailValidator.
	 */
	private void submitContact() {
		String email = emailEdit.getText().toString();
		String ign = ignEdit.getText().toString();
		String server = serverNumEdit.getText().toString();
		String olderNo = olderNoEdit.getText().toString();
		String contact = contactEdit.getText().toString();
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(ign) || TextUtils.isEmpty(server) || TextUtils.isEmpty(contact)) {
			ToastUtil.showToast(context, R.string.contact_us_submit_hint);
			return;
		}
		if (!EmailValidator.isValid(email)) {
			ToastUtil.showToast(context, R.string.contact_us_emailError);
			return;
		}
		Map<String, File> upFiles = new HashMap<String, File>();
		String filePath;
		// Only entries with a savePath (the compressed copies) are uploaded; the add tile has none
		// and is skipped. Files are keyed by name, so two files with the same name keep only the
		// last one.
		for (HashMap<String, Object> map : imageItems) {
			filePath = (String) map.get("savePath");
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				long length = file.length();
				upFiles.put(file.getName(), file);
			}
		}
		// The id from HttpConfig's bean is turned into a string by appending it to "".
		SdkApi.sendFeedback(this, this, email, HttpConfig.getHttpBean().getData().getId() + "", server, ign, olderNo, contact, upFiles, new ResultCallback<BaseNetBean>(new RequestOptions(context)) {

			@Override
			public void onSuccess2(BaseNetBean back, int id) {
				super.onSuccess2(back, id);
				// On success the form is hidden and the success page shown; the entered data stays
				// in the fields.
				successPage.setVisibility(View.VISIBLE);
				submitPage.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 拍照/选图后,执行的回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so imagePath is left unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 2:// 选择照片
					Uri originalUri = data.getData();
					String authority = originalUri.getAuthority();
					// When the URI has an authority, the real file path is read from the
					// MediaStore DATA column of the first row.
					if (!TextUtils.isEmpty(authority)) {
						Cursor cursor = this.getContentResolver().query(originalUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
						if (cursor == null) {
							return;
						}
						cursor.moveToFirst();
						imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
					}
					startThumbnailTask();
					break;
				case 1:// 拍照
					// The camera writes to the file prepared in takePhoto, so that path becomes
					// the source.
					imagePath = capturePath; // 设置文件路径
					startThumbnailTask();
					break;
			}
		}
	}

	private void startThumbnailTask() {
		new ThumbnailTask().execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
	}

	@Override
	public void onLandscape() {
		super.onLandscape();
		// Landscape shows eight thumbnails per row and portrait shows four.
		gridView1.setNumColumns(8);
	}

	@Override
	public void onPortrait() {
		super.onPortrait();
		gridView1.setNumColumns(4);
	}

	/**
	 * Builds a 64dp thumbnail, corrected for EXIF rotation, and a compressed copy for upload, and
	 * clears imagePath so the same image is not added twice. The UI thread then inserts the entry
	 * just before the add tile and notifies the adapter.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, HashMap<String, Object>> {


		@Override
		protected HashMap<String, Object> doInBackground(Void... params) { // on a background
			// thread
			HashMap<String, Object> map = null;
			if (!TextUtils.isEmpty(imagePath)) {
				// 64dp converted to pixels bounds both sides of the thumbnail.
				int size = AppInfoUtil.dpToPx(context, 64);// 转换dp值
				Bitmap bitmap;
				// 获得缩略图
				bitmap = BitmapUtils.decodeSampledBitmap(imagePath, size, size);
				// 如果有旋转,调整
				bitmap = BitmapUtils.rotateBitmap(bitmap, BitmapUtils.getExifRotation(imagePath));
				String thumbDir = StorageUtils.getCacheDirPath(context);
				// The compressed upload copy gets its own timestamped name in the cache directory;
				// the path returned by compressScaledImage replaces it.
				String outPath = StorageUtils.createFileIfAbsent(thumbDir, "IMG_" + DateUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".jpg");
				outPath = BitmapUtils.compressScaledImage(imagePath, 480, 800, outPath, 1024); // 压缩
				map = new HashMap<String, Object>();
				map.put("itemImage", bitmap);
				map.put("path", imagePath);
				map.put("savePath", outPath);
				imagePath = null;
			}
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			if (result != null) {
				// With two images and the add tile (three entries), the new entry goes in at index
				// 2 and the add tile moves to index 3.
				imageItems.add(imageItems.size() - 1, result);
			}
			// Runs even when the task produced nothing, which simply redraws the unchanged grid.
			imageAdapter1.notifyDataSetChanged();
		}

	}

}
