package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的多媒体消息。
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	/** 消息里的对象（网页等） */
	public interface IMediaObject {
	}
}
