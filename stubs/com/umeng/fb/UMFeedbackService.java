package com.umeng.fb;

import android.content.Context;

/**
 * 替身：友盟反馈 SDK 的 UMFeedbackService。反馈界面属于友盟 SDK，应用没有它：不打开任何界面，也不抛异常。
 */
public class UMFeedbackService {

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
