package com.dalrolor.weima.weibo.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * 替身：weibo4j 的 RetweetDetails。一条微博形状的对象：
 * 微博的 retweeted_status（原微博）、转发列表的一项，或刚转发出的新微博。
 */
public class RetweetDetails extends WeiboResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private Date retweetedAt;
	private String text;
	private String thumbnailPic;
	private String bmiddlePic;
	private String originalPic;
	private User retweetingUser;

	public RetweetDetails(JSONObject json) throws JSONException {
		id = json.getLong("id");
		retweetedAt = parseDate(getString(json, "created_at"));
		text = getString(json, "text");
		thumbnailPic = getString(json, "thumbnail_pic");
		bmiddlePic = getString(json, "bmiddle_pic");
		originalPic = getString(json, "original_pic");
		if (json.optJSONObject("user") != null) {
			retweetingUser = new User(json.getJSONObject("user"));
		}
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("idstr", String.valueOf(id));
		json.put("created_at", formatDate(retweetedAt));
		json.put("text", text);
		json.put("thumbnail_pic", thumbnailPic);
		json.put("bmiddle_pic", bmiddlePic);
		json.put("original_pic", originalPic);
		if (retweetingUser != null) {
			json.put("user", retweetingUser.toJSON());
		}
		return json;
	}

	/** 发布时间，不为 null */
	public Date getRetweetedAt() {
		return retweetedAt;
	}

	/** 作者 */
	public User getRetweetingUser() {
		return retweetingUser;
	}

	public String getText() {
		return text;
	}

	public String getThumbnail_pic() {
		return thumbnailPic;
	}

	public String getBmiddle_pic() {
		return bmiddlePic;
	}

	public String getOriginal_pic() {
		return originalPic;
	}
}
