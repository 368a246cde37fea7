package com.dalrolor.weima.weibo.android;

import android.os.Bundle;

/**
 * 替身：新浪微博 Android SDK v2 的授权回调接口（WeiboAuthListener）。
 */
public interface WeiboAuthListener {

	/** 授权成功：values 里有 "access_token"、"expires_in"（秒，字符串）、"uid" */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
