package com.dalrolor.weima.weibo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 替身：新浪微博 SDK v2 的 SsoHandler（单点登录/授权）。不重做新浪的登录界面：
 * 向替身服务器 POST /oauth2/access_token，账号名取系统属性 weima.account（默认 weima_user），
 * 在 UI 线程把 access_token、expires_in（秒）、uid 交给 listener.onComplete。
 */
public class SsoHandler {
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	public void authorize(final WeiboAuthListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final Bundle values = Weibo.parse(weibo.post("/oauth2/access_token", "username", System.getProperty("weima.account", "weima_user")), json -> {
						Bundle bundle = new Bundle();
						bundle.putString("access_token", json.getString("access_token"));
						bundle.putString("expires_in", json.getString("expires_in"));
						bundle.putString("uid", json.getString("uid"));
						return bundle;
					});
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final WeiboException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onWeiboException(e);
						}
					});
				}
			}
		}.start();
	}

	/** 没有启动过授权界面，没有要处理的结果 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
