package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的回调接口。
 */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
