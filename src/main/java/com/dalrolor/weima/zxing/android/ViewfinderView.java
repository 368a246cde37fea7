/*
 * Draws a mask over the whole view except a centred square whose side is three quarters of the
 * shorter view side. It also draws a two-pixel line across the middle of that square.
 */
package com.dalrolor.weima.zxing.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalrolor.weima.activity.R;

/**
 * 取景框：预览上面的半透明遮罩，中间留出扫描框和一条激光线
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Example: a 720x1280 view gives size 540, left 90 and top 370.
		int size = Math.min(width, height) * 3 / 4;
		int left = (width - size) / 2;
		int top = (height - size) / 2;

		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		// Full-width bands above and below the square, plus side strips level with it, cover
		// everything except the square.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + size, paint);
		canvas.drawRect(left + size, top, width, top + size, paint);
		canvas.drawRect(0, top + size, width, height, paint);

		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		canvas.drawRect(left, top + size / 2 - 1, left + size, top + size / 2 + 1, paint);
	}
}
