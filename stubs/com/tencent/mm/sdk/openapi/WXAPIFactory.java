/*
 * Its IWXAPI claims WeChat is installed and stores sent requests instead of delivering them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * 替身：微信开放 SDK 的 WXAPIFactory。微信是手机上的宿主程序，不重建：给出的 IWXAPI 像已安装、
 * 版本支持朋友圈的微信那样回答，接受 sendReq 并保留最后收到的请求，运行时可以看到应用本要分享的内容。
 */
public class WXAPIFactory {
	/** 朋友圈从这个版本起支持 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/** 替身微信最后收到的请求 */
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return TIMELINE_SUPPORTED_VERSION;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
