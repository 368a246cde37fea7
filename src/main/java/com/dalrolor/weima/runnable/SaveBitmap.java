/*
 * Runnable that turns a Drawable into a Bitmap, writes it to savePath through BitmapUtils, and
 * reports success and the path to the callback. The callback runs on whatever thread runs this, so
 * any UI work inside it must be posted by the caller.
 */
package com.dalrolor.weima.runnable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalrolor.weima.util.BitmapUtils;

/**
 * 功能描述：在后台把图片保存到本地
 */
public class SaveBitmap implements Runnable {

	public interface SaveOKCallBack {
		void saveState(Boolean isSaveOk, String savePath);
	}

	private final Drawable drawable;
	private final String savePath;
	private final SaveOKCallBack saveOKCallBack;

	public SaveBitmap(Drawable drawable, String savePath, SaveOKCallBack saveOKCallBack) {
		this.drawable = drawable;
		this.savePath = savePath;
		this.saveOKCallBack = saveOKCallBack;
	}

	@Override
	public void run() {
		// A BitmapDrawable already holds a bitmap and is used directly; any other drawable is
		// rendered by BitmapUtils.drawableToBitmap.
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable)
				.getBitmap() : BitmapUtils.drawableToBitmap(drawable);
		saveOKCallBack.saveState(BitmapUtils.saveBitmapToLocal(bitmap, savePath), savePath);
	}
}
