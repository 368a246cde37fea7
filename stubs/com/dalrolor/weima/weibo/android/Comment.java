package com.dalrolor.weima.weibo.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * 替身：weibo4j 的 Comment（新浪 API v2 的评论对象）。
 */
public class Comment extends WeiboResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date createdAt;
	private String text;
	private User user;

	public Comment() {
	}

	Comment(JSONObject json) throws JSONException {
		createdAt = parseDate(getString(json, "created_at"));
		text = getString(json, "text");
		if (json.optJSONObject("user") != null) {
			user = new User(json.getJSONObject("user"));
		}
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
