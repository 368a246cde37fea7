package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的请求基类。
 */
public abstract class BaseReq {
	public String transaction;
}
