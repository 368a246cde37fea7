package com.dalrolor.weima.weibo.android;

/**
 * 替身：新浪微博 SDK（weibo4j）的 WeiboException。
 * 服务器回答错误时，消息就是服务器的错误体（JSON）。
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}

	public WeiboException(String msg, Exception cause) {
		super(msg, cause);
	}
}
