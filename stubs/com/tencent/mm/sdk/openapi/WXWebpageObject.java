package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的网页对象。
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
