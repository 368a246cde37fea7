/*
 * Frame that stacks four children from one layout: a plain image, a zoomable TouchImageView, a
 * progress bar and an error text. setViewVisible shows exactly one of them and hides the rest.
 * Callers move it between the loading, shown and failed states with the matching setters, and
 * resetImageViewSize before each new load undoes setHideImageView. The image setters choose the
 * plain or the zoomable view by type, and tapping the plain image can open ShowImageActivity for a
 * given URL.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.ShowImageActivity;

/**
 * 加载图片的控件：图片、下载进度条、加载失败提示、查看大图用的可缩放图片，同一时间只显示一个。
 */
public class LoadImageItem extends FrameLayout {

	public enum VIEW_TYPE {
		IMAGEVIEW, TOUCHIMAGEVIEW, PRGORESSBAR, TEXTVIEW
	}

	/** 点击后隐藏标题的时间间隔（毫秒） */
	private static final int HIDE_TITLE_INTERVAL = 3000;

	// 子控件保存在字段中（调用者可能 removeAllViews）
	private ImageView imageView;
	private ProgressBar progressBar;
	private TextView errorTextView;
	private TouchImageView touchImageView;

	public LoadImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.load_image_item, this, true);
		imageView = (ImageView) findViewById(R.id.imageview_load);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);
		errorTextView = (TextView) findViewById(R.id.textview_error_image);
		touchImageView = (TouchImageView) findViewById(R.id.touchimageview_load);
	}

	private ImageView getImageView(VIEW_TYPE type) {
		// Only TOUCHIMAGEVIEW selects the zoomable view; PRGORESSBAR and TEXTVIEW fall back to the
		// plain image.
		return type == VIEW_TYPE.TOUCHIMAGEVIEW ? touchImageView : imageView;
	}

	/** 每次加载前：恢复显示（撤销 setHideImageView）并回到图片状态 */
	public void resetImageViewSize() {
		setVisibility(View.VISIBLE);
		setViewVisible(VIEW_TYPE.IMAGEVIEW);
	}

	/**
	 * @param isScale 照片为 true：按控件宽度等比缩放；二维码为 false：原大小显示
	 */
	public void setImageViewBitmap(Bitmap bitmap, VIEW_TYPE type, boolean isScale) {
		ImageView view = getImageView(type);
		// The scale type applies to the plain image only; the touch view keeps its own.
		if (view == imageView) {
			// FIT_CENTER scales the image to fit the view and keeps its aspect ratio; CENTER draws
			// it at natural size and crops it when it is larger than the view.
			imageView.setScaleType(isScale ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
		}
		view.setImageBitmap(bitmap);
		// The type passed is what gets shown, so with a progress or text type the bitmap goes into
		// the hidden plain image.
		setViewVisible(type);
	}

	public void setImageViewDrawable(Drawable drawable, VIEW_TYPE type) {
		getImageView(type).setImageDrawable(drawable);
		setViewVisible(type);
	}

	public Drawable getImageViewDrawable(VIEW_TYPE type) {
		return getImageView(type).getDrawable();
	}

	/** 只显示指定的子控件 */
	public void setViewVisible(VIEW_TYPE type) {
		imageView.setVisibility(type == VIEW_TYPE.IMAGEVIEW ? View.VISIBLE : View.GONE);
		touchImageView.setVisibility(type == VIEW_TYPE.TOUCHIMAGEVIEW ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(type == VIEW_TYPE.PRGORESSBAR ? View.VISIBLE : View.GONE);
		errorTextView.setVisibility(type == VIEW_TYPE.TEXTVIEW ? View.VISIBLE : View.GONE);
	}

	public void setProgressBarMax(int max) {
		progressBar.setMax(max);
	}

	public void setProgressBarProgress(int progress) {
		progressBar.setProgress(progress);
	}

	/** 没有图片时隐藏整个控件 */
	public void setHideImageView() {
		// GONE takes the whole frame out of layout; resetImageViewSize brings it back.
		setVisibility(View.GONE);
	}

	/** 点击图片查看原图 */
	public void setImageViewOnClick(final String originalUrl) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ShowImageActivity.class);
				// Passes the original address under the url key.
				intent.putExtra("url", originalUrl);
				getContext().startActivity(intent);
			}
		});
	}

	public void setTouchImageViewMaxZoom(float maxZoom) {
		touchImageView.setMaxZoom(maxZoom);
	}

	/** 一段时间后隐藏标题栏 */
	public void setHideTouchImageTitleTimer(final RelativeLayout titleLayout) {
		// Each call schedules one hide on this view's queue, 3000 ms later.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				titleLayout.setVisibility(View.GONE);
			}
		}, HIDE_TITLE_INTERVAL);
	}
}
