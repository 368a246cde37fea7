package com.umeng.analytics;

import android.content.Context;

/**
 * 替身：友盟统计 SDK 的 MobclickAgent。统计是不重建的服务：调用什么也不记录，也不做任何事。
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
