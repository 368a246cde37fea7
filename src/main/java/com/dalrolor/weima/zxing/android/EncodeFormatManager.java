/*
 * Turns text into a square QR code bitmap with ZXing. The side length is given in pixels or
 * converted from dip. The module matrix is copied into an ARGB pixel array as opaque black and
 * white, and an encoding failure returns null.
 */
package com.dalrolor.weima.zxing.android;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 功能描述：把文本生成二维码图片，失败时返回 null
 */
public final class EncodeFormatManager {

	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	private EncodeFormatManager() {
	}

	/** 边长按 dip 计算 */
	public static Bitmap Create2DCodeByDip(String content, int dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 100 dip at density 1.5 gives
		// 150.5, which becomes 150.
		int px = (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		return Create2DCodeByPx(content, px, true);
	}

	/**
	 * 边长按像素计算
	 * 
	 * @param hasMargin
	 *            是否保留四周的白边
	 */
	public static Bitmap Create2DCodeByPx(String content, int px, boolean hasMargin) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 keeps non-ASCII text such as Chinese intact in the code.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (!hasMargin) {
			hints.put(EncodeHintType.MARGIN, 0);
		}
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, px, px, hints);
		} catch (WriterException e) {
			return null;
		}
		// The matrix can come back larger than px when the code needs more room, so the bitmap
		// size is read from the matrix, not from px.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
