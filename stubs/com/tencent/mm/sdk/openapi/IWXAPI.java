package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * 替身：微信开放 SDK 的 IWXAPI，由 WXAPIFactory 给出。
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
