/*
 * Shows one image full screen from the "url" intent extra, loading it through
 * ImageLoadItemDownLoad into a zoomable LoadImageItem. Tapping the image toggles the title bar,
 * the close button finishes the screen, and the save button writes the displayed bitmap to
 * external storage. Saving runs SaveBitmap on a new thread, and its callback posts to
 * MessageHandler, which shows a toast with the save path or an error dialog on the main thread.
 * Loading is paused and resumed with the lifecycle, and the bitmap is recycled in onDestroy.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.runnable.SaveBitmap;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadImageItem;

import java.io.File;
import java.lang.ref.WeakReference;

public class ShowImageActivity extends Activity implements View.OnClickListener {

	private LoadImageItem loadImageItem;
	private ImageLoadItemDownLoad imageLoadItemDownload;
	private String urlStr;

	/**
	 * Stays null when the URL has no slash or no SD card directory was found.
	 */
	private String savePath = null;
	/**
	 * Null when no SD card path is available; the save button checks this before saving.
	 */
	private String saveDir = SDCardUtils.getSDCardPath();

	// 消息
	private static final int SAVE_BITMAP_OK = 3;
	private static final int SAVE_BITMAP_FAIL = 4;

	private MessageHandler mHandler = new MessageHandler(this);

	// 消息被关联到对象MessageHandler
	static class MessageHandler extends Handler {
		WeakReference<ShowImageActivity> weakReferenceContext;

		public MessageHandler(ShowImageActivity context) {
			weakReferenceContext = new WeakReference<ShowImageActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowImageActivity theActivity = weakReferenceContext.get();
			// The activity may already have been collected by the time a save finishes.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case SAVE_BITMAP_OK:// 保存微博图片成功:
				Toast.makeText(
						theActivity,
						theActivity.getResources().getString(
								R.string.look_image_file_save_success_hint)
								+ theActivity.savePath, Toast.LENGTH_LONG)
						.show();
				break;
			case SAVE_BITMAP_FAIL:// 保存微博图片失败:
				ErrorDialog.showError(
						theActivity,
						theActivity.getResources().getString(
								R.string.look_image_file_save_fail_hint),
						null);
				break;
			default:
				super.handleMessage(msg);
			}

		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);

		// The intent must carry extras with a "url" entry; initControl reads it when building
		// savePath.
		urlStr = getIntent().getExtras().getString("url");

		initControl();
		// initControl must run first because it creates imageLoadItemDownload and configures its
		// cache.
		imageLoadItemDownload.loadImage(urlStr, loadImageItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Lets queued image work proceed again after onPause told it to stop early.
		imageLoadItemDownload.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		imageLoadItemDownload.setExitTasksEarly(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ImageView imageview = (ImageView) findViewById(R.id.touchimageview_load);
		BitmapUtils.unbindDrawables(imageview);

		// The touch view's drawable is recycled after unbinding so its bitmap memory is freed
		// right away.
		Drawable drawable = loadImageItem
				.getImageViewDrawable(LoadImageItem.VIEW_TYPE.TOUCHIMAGEVIEW);
		recyleResource(drawable);
	}

	/**
	 * Expects a BitmapDrawable or null; a bitmap already recycled is left alone.
	 */
	private void recyleResource(Drawable drawable) {
		BitmapDrawable bd = (BitmapDrawable) drawable;

		if (bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
			bd.getBitmap().recycle();
		}
	}

	private void initControl() {
		loadImageItem = (LoadImageItem) findViewById(R.id.show_image);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.relative_title);
		loadImageItem.setTouchImageViewMaxZoom(4.0f);
		// 用户设置点击其它地方时候隐藏标题的时间间隔
		loadImageItem.setHideTouchImageTitleTimer(titleLayout);
		loadImageItem.setOnClickListener(this);

		initSavePath(saveDir, urlStr);

		Button close = (Button) findViewById(R.id.btn_close);
		close.setOnClickListener(this);
		Button save = (Button) findViewById(R.id.btn_save);
		save.setOnClickListener(this);

		imageLoadItemDownload = new ImageLoadItemDownLoad(this);

		ImageCache.ImageCacheParams cacheParams;
		// Images opened from favourites go to a separate "favorit" disk cache; all others use
		// "image".
		if (getIntent().getExtras().getString("source") != null
				&& getIntent().getExtras().getString("source")
						.equals("from_favorite")) {
			cacheParams = new ImageCache.ImageCacheParams("favorit");
		} else {
			cacheParams = new ImageCache.ImageCacheParams("image");
		}
		cacheParams.memoryCacheEnabled = false;// 禁用内存缓存
		imageLoadItemDownload.setImageCache(this, cacheParams);
		imageLoadItemDownload.setResizeBitmap(true);
		imageLoadItemDownload.setUserTouchImage(true);
		imageLoadItemDownload.setLoadingImage(R.drawable.default_imageview);
	}

	/**
	 * Example: dir "/sdcard" and url ending in "img/pic.jpg" give "/sdcard/" + app_alias +
	 * "/encode/pic.jpg", because substring keeps the last slash.
	 */
	protected void initSavePath(String dir, String url) {
		if (url == null || (url.lastIndexOf("/") < 0)
				|| (url.lastIndexOf("/") >= url.length()) || dir == null) {
			return;
		}
		savePath = dir
				+ File.separator
				+ getResources().getString(R.string.app_alias)
				+ "/encode"
				+ url.substring(url.lastIndexOf("/"));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_image:
			// Manual toggle of the title bar that the hide timer set in initControl also controls.
			RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.relative_title);
			if (titleLayout.getVisibility() == View.VISIBLE) {
				titleLayout.setVisibility(View.GONE);
			} else {
				titleLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_save:
			if (saveDir != null) {
				Drawable tempDrawable = loadImageItem
						.getImageViewDrawable(LoadImageItem.VIEW_TYPE.TOUCHIMAGEVIEW);
				// Nothing is saved while the image has not been loaded yet.
				if (tempDrawable != null) {
					SaveBitmap sb = new SaveBitmap(tempDrawable, savePath,
							new SaveBitmap.SaveOKCallBack() {
								@Override
								public void saveState(Boolean isSaveOk,
										String savePath) {
									// This callback runs on the save thread, so the outcome is
									// posted to the handler rather than shown here.
									if (isSaveOk) {
										mHandler.sendEmptyMessage(SAVE_BITMAP_OK);
									} else {
										mHandler.sendEmptyMessage(SAVE_BITMAP_FAIL);
									}
								}
							});
					new Thread(sb).start();
				}
			} else {
				ErrorDialog.showError(
						this,
						getResources().getString(R.string.sdcard_not_exist),
						null);
			}
			break;
		default:
			break;
		}
	}

}
