/*
 * Shows one image scaled to fit inside the view and centred by an image matrix. The matrix is
 * recomputed whenever the drawable, the view size or the zoom cap changes.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 查看大图用的 ImageView：图片居中适应控件，放大不超过 maxZoom 倍。
 */
public class TouchImageView extends ImageView {

	/**
	 * Upper bound on the scale. At the default 1.0, large images shrink to fit but small images
	 * are never enlarged.
	 */
	private float maxZoom = 1.0f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// 按控件大小缩放并居中
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Returns early before layout gives a size; onSizeChanged calls again once the view
			// has one.
			return;
		}
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		// Example: a 1080x1920 view with a 540x400 image gives min(2.0, 4.8) = 2.0, which maxZoom
		// 1.0 caps to 1.0.
		float scale = Math.min(Math.min((float) getWidth() / dw, (float) getHeight() / dh), maxZoom);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		setImageMatrix(matrix);
	}
}
