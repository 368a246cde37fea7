package com.dalrolor.weima.weibo.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * 替身：weibo4j 的 Status（新浪 API v2 的微博对象）。
 * 由 JSON 构造；toString() 给出能再解析回来的 JSON（含 user 与 retweeted_status）。
 */
public class Status extends WeiboResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private Date createdAt;
	private String text;
	private String thumbnailPic;
	private String bmiddlePic;
	private String originalPic;
	private int repostsCount;
	private int commentsCount;
	private User user;
	/** 被转发的原微博，没有为 null */
	private RetweetDetails retweetDetails;

	public Status(String json) throws WeiboException {
		try {
			init(new JSONObject(json));
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ":" + json, e);
		}
	}

	Status(JSONObject json) throws JSONException {
		init(json);
	}

	private void init(JSONObject json) throws JSONException {
		id = json.getLong("id");
		createdAt = parseDate(getString(json, "created_at"));
		text = getString(json, "text");
		thumbnailPic = getString(json, "thumbnail_pic");
		bmiddlePic = getString(json, "bmiddle_pic");
		originalPic = getString(json, "original_pic");
		repostsCount = json.optInt("reposts_count");
		commentsCount = json.optInt("comments_count");
		if (json.optJSONObject("user") != null) {
			user = new User(json.getJSONObject("user"));
		}
		if (json.optJSONObject("retweeted_status") != null) {
			retweetDetails = new RetweetDetails(json.getJSONObject("retweeted_status"));
		}
	}

	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("idstr", String.valueOf(id));
			json.put("created_at", formatDate(createdAt));
			json.put("text", text);
			json.put("thumbnail_pic", thumbnailPic);
			json.put("bmiddle_pic", bmiddlePic);
			json.put("original_pic", originalPic);
			json.put("reposts_count", repostsCount);
			json.put("comments_count", commentsCount);
			if (user != null) {
				json.put("user", user.toJSON());
			}
			if (retweetDetails != null) {
				json.put("retweeted_status", retweetDetails.toJSON());
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	/** 微博的 JSON，可由 Status(String) 解析回来 */
	@Override
	public String toString() {
		return toJSON().toString();
	}

	public long getId() {
		return id;
	}

	/** 发布时间，不为 null */
	public Date getCreatedAt() {
		return createdAt;
	}

	public String getText() {
		return text;
	}

	public User getUser() {
		return user;
	}

	public RetweetDetails getRetweetDetails() {
		return retweetDetails;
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

	public int getComments_count() {
		return commentsCount;
	}

	public int getReposts_count() {
		return repostsCount;
	}
}
