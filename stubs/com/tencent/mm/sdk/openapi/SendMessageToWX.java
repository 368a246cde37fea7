package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的发送消息到微信。
 */
public class SendMessageToWX {

	public static class Req extends BaseReq {
		/** 发给好友（会话） */
		public static final int WXSceneSession = 0;
		/** 发到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
