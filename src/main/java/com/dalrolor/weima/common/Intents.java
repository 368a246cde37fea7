/*
 * Constant holder shared across activities: the scan mode enum used by CaptureActivity.scanFor,
 * and the default bitmap compression format for cached and saved images; every class here has a
 * private constructor.
 */
package com.dalrolor.weima.common;

import android.graphics.Bitmap;

/**
 * 功能描述：Activity 之间共用的常量
 */
public final class Intents {

	private Intents() {
	}

	public static final class Scan {

		/** 扫描用途：解码（看结果）或编码（取已有的码来生成） */
		public enum SCAN_FOR {
			DECODE, ENCODE
		}

		private Scan() {
		}
	}

	public static final class BitmapCompress {

		/** 图片缓存与保存时的压缩格式 */
		public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

		private BitmapCompress() {
		}
	}
}
