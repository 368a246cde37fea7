/*
 * update contacts no server and just posts code 1 to the set listener.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 替身：友盟自动更新 SDK 的 UmengUpdateAgent。没有更新服务器：检查总是通过登记的回调在主线程回答“没有更新”。
 */
public class UmengUpdateAgent {
	private static UmengUpdateListener updateListener;

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(1, null);
				}
			});
		}
	}
}
