/*
 * Runnable that draws content as a 400-pixel QR bitmap, saves it as
 * <sdcard>/<app_alias>/encode/<tag>.jpg and passes the outcome and the path to the callback. The
 * callback runs on the thread that ran this, so the caller must post any UI updates. Two calls
 * with the same tag target the same file path.
 */
package com.dalrolor.weima.runnable;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;

import java.io.File;

/**
 * 功能描述：在后台生成二维码图片并保存到 SD 卡（按标签命名）
 */
public class SaveQRCode implements Runnable {

	/** 保存的二维码边长（像素） */
	private static final int QRCODE_SIZE = 400;

	public interface SaveOKCallBack {
		void saveState(Boolean isSaveOK, String imageFilePath);
	}

	private final String content;
	private final String tag;
	private final Context context;
	private final SaveOKCallBack saveOKCallBack;

	public SaveQRCode(String content, String tag, Context context, SaveOKCallBack saveOKCallBack) {
		this.content = content;
		this.tag = tag;
		this.context = context;
		this.saveOKCallBack = saveOKCallBack;
	}

	@Override
	public void run() {
		String imageFilePath = SDCardUtils.getSDCardPath() + File.separator
				+ context.getResources().getString(R.string.app_alias) + "/encode" + File.separator
				+ tag + ".jpg";
		Bitmap bitmap = EncodeFormatManager.Create2DCodeByPx(content, QRCODE_SIZE, true);
		// If encoding returns null, nothing is written and false is reported, but the path is
		// still passed to the callback.
		boolean isSaveOK = bitmap != null && BitmapUtils.saveBitmapToLocal(bitmap, imageFilePath);
		saveOKCallBack.saveState(isSaveOK, imageFilePath);
	}
}
