package com.dalrolor.weima.weibo.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * 替身：weibo4j 的 RetweetDetails。一条微博形状的对象：
 * 微博的 retweeted_status（原微博）、转发列表的一项，或刚转发出的新微博。
 */
public class RetweetDetails extends Status {
	private static final long serialVersionUID = 1L;

	RetweetDetails(JSONObject json) throws JSONException {
		super(json);
	}

	/** 发布时间，不为 null */
	public Date getRetweetedAt() {
		return getCreatedAt();
	}

	/** 作者 */
	public User getRetweetingUser() {
		return getUser();
	}
}
