/*
 * The same activity runs in one of two modes, chosen by the "doCropPhoto" extra: an edit screen
 * for writing a status with an optional picture, and a crop/preview screen that the edit screen
 * starts on itself for a result. In edit mode, picking from the gallery or the camera yields a
 * file path, and that path is passed to a new crop-mode instance as "filepath". The crop instance
 * decodes the bitmap on a worker thread. On OK it compresses the image to the FileUtils save path
 * and returns "cantroltype" as "ok", "cancel" or "delete", after which the edit screen decodes a
 * thumbnail from that same save path. Worker threads report to the UI thread through
 * MessageHandler using the int codes below. Sending puts the text and image path on an intent for
 * the upload service and finishes.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.FileUtils;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ConfirmDialogBuilder;
import com.dalrolor.weima.widget.EditTextWatcher;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * 功能描述：发送微博
 */
public class CreateStatusActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes that MessageHandler switches on; they share no number space with the request
	 * codes further down.
	 */
	private static final int CATCH_IMAGE_OK = 0;
	private static final int SAVE_OK = 2;
	private static final int SAVE_FAIL = 3;
	private static final int CREATE_STATUS_OK = 4;
	private static final int CREATE_STATUS_FAIL = 5;
	private static final int CATCH_IMAGE_FAIL = 1;
	// 定义成员变量
	private Button createStatusButton = null;
	private EditText statusEditText = null;
	private Button deleteButton = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private LinearLayout createLayout;
	private ImageView displayImageView;
	private FrameLayout cropLayout;
	private Bitmap bitmap = null;
	private TextView textLimitTextView = null;
	private LinearLayout uploadImageLayout = null;
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * Set by takePicture to the file the camera app is told to write into.
	 */
	Uri imageUri = null;
	private ImageView showImageView = null;
	/**
	 * Path of the attached picture in edit mode; null means no picture, and it is reset to null
	 * when the crop screen returns "delete".
	 */
	private String filePath = null;
	/**
	 * Chooses the send branch in onClick; set true only when a thumbnail actually decodes in
	 * obtainShowImageBitmap.
	 */
	private boolean hasPicture = false;
	/**
	 * Crop mode only: true when the image has just been taken or picked; it hides the delete
	 * button and is passed on to compressToFile.
	 */
	private boolean isFirstTake = false;// weima
	private boolean fromDraftBox = false;
	/**
	 * Built with this activity, but MessageHandler holds it only through a weak reference.
	 */
	private MessageHandler mHandler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_status);
		// 定义成员变量
		cropLayout = (FrameLayout) findViewById(R.id.crop_layout);
		createLayout = (LinearLayout) findViewById(R.id.create_layout);
		// Crop mode hides the edit layout and edit mode hides the crop layout, so only the views
		// of the chosen mode get initialised.
		boolean doCropPhoto = getIntent().getBooleanExtra("doCropPhoto",false);
		if (doCropPhoto) {
			cropLayout.setVisibility(View.VISIBLE);
			createLayout.setVisibility(View.GONE);
			initCropControl();
		} else {
			cropLayout.setVisibility(View.GONE);
			createLayout.setVisibility(View.VISIBLE);
			initEditControl();
			// ////////////////////////////从草稿箱跳转//////////////////////////////
			fromDraftBox = getIntent().getBooleanExtra("fromDraftBox", false);
			if (fromDraftBox) {
				try {
					// obtainShowImageBitmap decodes from the FileUtils save path, not from
					// filePath, so the draft's image path is first set as the save path.
					hasPicture = getIntent().getBooleanExtra("hasPicture",false);
					if (hasPicture) {
						filePath = getIntent().getStringExtra("imagePath");
						if (filePath != null) {
							//HH: what will happen when the picture file is deleted
							FileUtils.setSDCardSavePath(filePath);
							obtainShowImageBitmap();
						}
					}
					// Restored after initEditControl has run, because that method overwrites the
					// text field.
					String statusContent = getIntent().getStringExtra(
							"statusContent");
					if (statusContent != null) {
						statusEditText.setText(statusContent);
					}
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
			// ////////////////////////////////////////////////////////////////
		}
	}

	//Umeng
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    //END
	
	private void initEditControl() {
		textLimitTextView = (TextView) findViewById(R.id.text_limit_textview);
		createStatusButton = (Button) findViewById(R.id.send_button);
		statusEditText = (EditText) findViewById(R.id.statusEditText);

		uploadImageLayout = (LinearLayout) findViewById(R.id.upload_image_layout);
		// ////////////////////////////
		// 返回按钮
		ImageButton backImgButton = (ImageButton) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);

		// ////////////////////////////
		uploadImageLayout.setOnClickListener(this);
		LinearLayout textLimitLayout = (LinearLayout) findViewById(R.id.text_limit_layout);
		textLimitLayout.setOnClickListener(this);
		ImageView photoImageView = (ImageView) findViewById(R.id.photo_imageview);
		photoImageView.setOnClickListener(this);
		ImageView cameraImageView = (ImageView) findViewById(R.id.camera_imageview);
		cameraImageView.setOnClickListener(this);
		showImageView = (ImageView) findViewById(R.id.display_imageview);
		showImageView.setOnClickListener(this);
		createStatusButton.setOnClickListener(this);
		// The watcher gets the length limit from DataUtils, the counter view and the send button.
		statusEditText.addTextChangedListener(new EditTextWatcher(this,
				statusEditText, DataUtils.MAX_STATUS_OR_COMMENT_SIZE, textLimitTextView, createStatusButton,
				false));
		statusEditText.setText("");
		// ////////////////////////////////////
		// 来自于扫描中的文本，处理。
		boolean fromResultTextActivity = getIntent().getBooleanExtra(
				"fromResultTextActivity", false);
		// Opened from a scan result: the template takes two arguments. With a URL, they are the
		// status_scan_result_url_null string and the URL; without one, both are empty strings.
		if (fromResultTextActivity) {
			String urlForSharing = getIntent().getStringExtra("urlForSharing");//被分享的资源URL
			if(!TextUtils.isEmpty(urlForSharing)){
				String defaultString = String.format(getResources()
						.getString(R.string.status_scan_result_default_content),
						getResources().getString(
								R.string.status_scan_result_url_null),
						urlForSharing);
				statusEditText.setText(defaultString);
			}else{// 没有可分享的URL时使用空内容填充
				String defaultString = String.format(getResources()
						.getString(R.string.status_scan_result_default_content),
						"",
						"");
				statusEditText.setText(defaultString);
			}
		} else {
			statusEditText.setText("");
		}
	}

	private void initCropControl() {
		deleteButton = (Button) findViewById(R.id.btn_delete);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		displayImageView = (ImageView) findViewById(R.id.show_imageview);
		// "isFirst" is true when coming straight from the camera or gallery, and false when an
		// attached picture is reopened, which is the only case that shows delete.
		isFirstTake = getIntent().getBooleanExtra("isFirst", false);
		if (isFirstTake) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}
		// 显示进度框，后台加载图片
		showLoadingProgressDialog();
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// This local shadows the field, so the field filePath stays untouched in crop
					// mode until saveBitmapToLocal sets it.
					String filePath = getIntent().getStringExtra("filepath");
					if(filePath!=null){
						// The bitmap field is written on this thread and read on the UI thread in
						// the CATCH_IMAGE_OK case, after the message has been posted.
						bitmap = BitmapUtils.getUploadBitmap(filePath);
						if(bitmap!=null){
							mHandler.sendEmptyMessage(CATCH_IMAGE_OK);
						}else{
							mHandler.sendEmptyMessage(CATCH_IMAGE_FAIL);
						}
					}
				}catch(OutOfMemoryError e) {
					mHandler.sendEmptyMessage(CATCH_IMAGE_FAIL);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(CATCH_IMAGE_FAIL);
				}
			}
		}.start();
		deleteButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	/**
	 * Static, with a weak reference, so that queued messages do not keep a finished activity
	 * alive.
	 */
	static class MessageHandler extends Handler {
		WeakReference<CreateStatusActivity> weakReferenceContext;

		public MessageHandler(CreateStatusActivity activity) {
			weakReferenceContext = new WeakReference<CreateStatusActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CreateStatusActivity theActivity = weakReferenceContext.get();
			switch (msg.what) {
			case CreateStatusActivity.CATCH_IMAGE_OK:
				theActivity.cancelLoadingProgressDialog();
				theActivity.displayImageView.setImageBitmap(theActivity.bitmap);
				break;
			case CreateStatusActivity.CATCH_IMAGE_FAIL:
				theActivity.cancelLoadingProgressDialog();
				Toast.makeText(theActivity, thisApp.getAppContext()
						.getResources().getString(R.string.status_pic_get_fail),
						Toast.LENGTH_LONG).show();
				break;
			// Returns "ok" to the edit screen, whose onActivityResult then takes the save path as
			// its picture.
			case CreateStatusActivity.SAVE_OK:
				theActivity.cancelLoadingProgressDialog();
				Intent intent = new Intent(theActivity,
						CreateStatusActivity.class);
				intent.putExtra("cantroltype", "ok");
				theActivity.setResult(RESULT_OK, intent);
				theActivity.finish();
				break;
			// A failed save is reported to the edit screen as "cancel", so its picture state stays
			// unchanged; the progress dialog is dismissed in onDestroy.
			case CreateStatusActivity.SAVE_FAIL:
				Intent cancelIntent = new Intent(theActivity,
						CreateStatusActivity.class);
				cancelIntent.putExtra("cantroltype", "cancel");
				theActivity.setResult(RESULT_OK, cancelIntent);
				theActivity.finish();
				break;
			case CreateStatusActivity.CREATE_STATUS_OK:
				if (theActivity.filePath != null) {
					// Deletes the whole folder holding the picture: the path is cut at its last
					// "/", so "a/b/c.jpg" clears "a/b".
					FileUtils.clearDirByPath(theActivity.filePath.substring(0,theActivity.filePath.lastIndexOf("/")));// 删除图片和文件夹
				}
				theActivity.finish();
				break;
			case CreateStatusActivity.CREATE_STATUS_FAIL:
				// The error dialog is shown only when the message carries an object whose text can
				// be displayed.
				if (msg.obj != null) {
					ErrorDialog.showError(theActivity,theActivity.getResources().getString(R.string.error_create_status),msg.obj.toString());
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.send_button:
			// With a picture, empty text is replaced by a default string so the upload always has
			// content, and the image path goes along with it.
			if (hasPicture) {
				String statusContent = statusEditText.getText().toString();
				if (TextUtils.isEmpty(statusContent)) {
					statusContent = getResources().getString(R.string.status_upload_image_default);
				}
				Intent intent = new Intent();
				intent.setAction("com.mecury.weibo.uploadservice");
				intent.putExtra("statusContent", statusContent);
				intent.putExtra("imagePath", filePath);
				// For a draft, the draft list position chosen in DraftBoxActivity is sent as a
				// string so the service knows which entry it concerns.
				if (fromDraftBox) {// 需要把需要删除的这个item的position给激活的service传过去。
					intent.putExtra("fromDraftBox", fromDraftBox);
					intent.putExtra("position",
							String.valueOf(thisApp.getSelectedPosition()));
					startService(intent);
					// 设置返回值
					setResult(RESULT_OK);
					finish();
				} else {
					startService(intent);
					finish();
				}
			} else {
				// Text only: blank content is refused with a hint. Otherwise the draft flag and
				// position are always sent, even when this is not a draft.
				if (!StringUtils.isBlank(statusEditText.getText().toString())) {
					String statusContent = statusEditText.getText().toString();
					Intent intent = new Intent();
					intent.setAction("com.mecury.weibo.uploadservice");
					intent.putExtra("statusContent", statusContent);
					intent.putExtra("fromDraftBox", fromDraftBox);
					intent.putExtra("position", String.valueOf(thisApp.getSelectedPosition()));
					startService(intent);
					finish();
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.repost_content_hint),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.photo_imageview:
			// A fresh timestamped save path is set up before picking, so the crop screen's OK
			// writes to a new file.
			if (SDCardUtils.judgeExternalStorageState()) {
				initSavePath();
				Intent intent = new Intent();
				intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), GET_PICTUREREQ_FROM_PHOTO);
			}else{
				Toast.makeText(this, getResources().getString(R.string.patch_create_qrcode_sdcard_error), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.camera_imageview:
			if (SDCardUtils.judgeExternalStorageState()) {
				takePicture();
			}else{
				Toast.makeText(this, getResources().getString(R.string.patch_create_qrcode_sdcard_error), Toast.LENGTH_LONG).show();
			}
			break;
		// Tapping the counter area clears the text.
		case R.id.text_limit_layout:
			statusEditText.setText("");
			break;
		case R.id.display_imageview:
			// Reopens the crop screen on the current picture with isFirst false, so delete is
			// offered.
			doCropPhoto(filePath, false);
			break;
		// Crop mode: tells the edit screen to drop its picture.
		case R.id.btn_delete:// 进入编辑页面
			Intent deleteIntent = new Intent(this,
					CreateStatusActivity.class);
			deleteIntent.putExtra("cantroltype", "delete");
			setResult(RESULT_OK, deleteIntent);
			finish();
			break;
		case R.id.btn_ok:
			// Compressing can take a while, so it runs on a worker thread behind the progress
			// dialog and the result comes back as SAVE_OK or SAVE_FAIL.
			showLoadingProgressDialog();// 压缩保存图片需要一些时间
			new Thread() {
				@Override
				public void run() {
					super.run();
					if (saveBitmapToLocal(isFirstTake)) {
						mHandler.sendEmptyMessage(SAVE_OK);
					} else {
						mHandler.sendEmptyMessage(SAVE_FAIL);
					}
				}
			}.start();
			break;
		case R.id.btn_cancel:
			Intent cancelintent = new Intent(this,
					CreateStatusActivity.class);
			cancelintent.putExtra("cantroltype", "cancel");
			setResult(RESULT_OK, cancelintent);
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initSavePath() {
		// The current time in milliseconds names a new save location, so each capture or pick gets
		// its own path.
		Date date = new Date();
		FileUtils.initSDCardSavePath(String.valueOf(date.getTime()));
	}
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int GET_PICTUREREQ_FROM_CAMERA = 0;
	private static final int GET_PICTUREREQ_FROM_PHOTO = 1;
	private static final int PHOTO_PICKED_WITH_DATA = 2;

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		initSavePath();
		// The camera writes to the save path, and the GET_PICTUREREQ_FROM_CAMERA result passes
		// that same path on to the crop screen.
		File photo = FileUtils.getSDCardSaveFile(FileUtils.getSDCardSavePath());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		imageUri = Uri.fromFile(photo);
		startActivityForResult(intent, GET_PICTUREREQ_FROM_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GET_PICTUREREQ_FROM_CAMERA:
				doCropPhoto(FileUtils.getSDCardSavePath(), true);
				break;
			case GET_PICTUREREQ_FROM_PHOTO:
				// The gallery returns a content Uri; its first row's DATA column gives the file
				// path that the crop screen needs.
				Uri pictureUri = intent.getData();
				Cursor cursor = getContentResolver().query(pictureUri, null,
						null, null, null);
				cursor.moveToFirst();
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String srcpath = cursor.getString(column_index);
				cursor.close();
				doCropPhoto(srcpath, true);
				break;
			// Result from the crop-mode instance; any "cantroltype" other than "ok" or "delete",
			// including "cancel", leaves the state as it is.
			case PHOTO_PICKED_WITH_DATA:// 拍照裁剪
				String type = intent.getStringExtra("cantroltype");
				if (type != null) {
					if (!type.equals("cancel")) {
						if (type.equals("ok")) {// 对应拍照
							try {
								// After "ok" the compressed JPEG sits at the save path, so that
								// path becomes the attached picture.
								filePath = FileUtils.getSDCardSavePath();
								obtainShowImageBitmap();
							} catch (WeiboException e) {
								e.printStackTrace();
							}
						} else if (type.equals("delete")) {
							// "delete" hides the thumbnail, deletes the file and clears the
							// picture state, so sending falls back to text only.
							showImageView.setImageBitmap(null);
							showImageView.setVisibility(View.GONE);
							FileUtils.delete(new File(filePath));
							filePath = null;
							hasPicture = false;
						}
					}
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void obtainShowImageBitmap() throws WeiboException {
		// Decodes a small 37 by 37 thumbnail from the shared save path; on a null result
		// hasPicture is left unchanged and nothing is shown.
		bitmap = BitmapUtils.getUploadBitmap(FileUtils.getSDCardSavePath(),37,37);
		if(bitmap != null) {
			hasPicture = true;
			showImageView.setImageBitmap(bitmap);
			showImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 剪切照片
	 */
	protected void doCropPhoto(String filePath, boolean isFirst) {
		// Starts this same activity in crop mode, and its result returns under
		// PHOTO_PICKED_WITH_DATA.
		Intent intent = new Intent(this,
				CreateStatusActivity.class);
		intent.putExtra("filepath", filePath);
		intent.putExtra("doCropPhoto", true);
		intent.putExtra("isFirst", isFirst);
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * 保存图片到本地
	 */
	protected boolean saveBitmapToLocal(boolean isFirstTake) {
		// Returns false without writing when there is no bitmap or it has been recycled. filePath
		// is set before the write and reset to null if the write throws IOException.
		boolean isSaveSuccessful = false;
		if (bitmap != null && !bitmap.isRecycled()) {
			try {
				filePath = FileUtils.getSDCardSavePath();
				BitmapUtils.compressToFile(FileUtils.getSDCardSavePath(), bitmap,
						Bitmap.CompressFormat.JPEG,isFirstTake);
				isSaveSuccessful = true;
			} catch (IOException e) {
				filePath = null;
				e.printStackTrace();
			}
		}
		return isSaveSuccessful;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in crop mode behaves like cancel. In edit mode with a picture it asks for
		// confirmation first and returns true so the default back handling does not finish at
		// once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cropLayout.isShown()) {
				Intent intent = new Intent(this,
						CreateStatusActivity.class);
				intent.putExtra("cantroltype", "cancel");
				setResult(RESULT_OK, intent);
				finish();
			} else {
				if(hasPicture){
					ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(this,new ConfirmDialogBuilder.ConfirmDialogCallBack() {public void confirm(boolean isConfirm) {
						if(isConfirm){
							finish();
						}
					}});
					confirmDialog.setDialogTitle(getResources().getString(R.string.status_confirm_giveup));
					confirmDialog.setCancelable(false);
					confirmDialog.create().show();// 建立并显示对话框
					// 由对话框决定是否退出
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialog and detaches images from the views before recycling the
		// bitmap.
		cancelLoadingProgressDialog();
		if (displayImageView != null) {
			displayImageView.setImageBitmap(null);
		}
		if (displayImageView != null) {
			BitmapUtils.unbindDrawables(displayImageView);
		}
		if (showImageView != null) {
			BitmapUtils.unbindDrawables(showImageView);
		}

		clearBitmap(bitmap);
		System.gc();
	}

	/**
	 * Recycles only a bitmap that exists and is not already recycled, so repeated calls do
	 * nothing.
	 */
	private void clearBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

	}
	
	/**
	 * Reuses the existing builder when its dialog is not showing and creates one when none exists;
	 * if a dialog is already showing, nothing happens.
	 */
	private void showLoadingProgressDialog() {
		if (dialog!=null && !dialog.isShowing()) {
			dialog.setTitle(getResources().getString(R.string.handle_data));
			dialog.setCancelable(true).create().show();
		}else{
			if(dialog==null){
				dialog = new LoadingProgressDialogBuilder(this);
				dialog.setTitle(getResources().getString(R.string.handle_data));
				dialog.setCancelable(true).create().show();
			}
		}
	}
	
	/**
	 * Does nothing if no dialog has ever been created.
	 */
	private void cancelLoadingProgressDialog() {
		if (dialog!=null) {
			dialog.dismiss();
		}
	}
}
