package com.dalrolor.weima.weibo.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 替身：weibo4j 的 User（新浪 API v2 的用户对象）。
 * 由 JSON 构造；toString() 给出能再解析回来的 JSON；以 JSON 字符串打包成 Parcelable。
 */
public class User extends WeiboResponse implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String screenName;
	private String name;
	private String location;
	private String description;
	private String profileImageUrl;
	private String avatarLarge;
	private String gender = "n";
	private int followersCount;
	private int friendsCount;
	private int statusesCount;
	private boolean verified;
	private int verifiedType = -1;
	private String verifiedReason;
	/** 用户最新一条微博的文字 */
	private String statusText;

	public User(String json) throws WeiboException {
		try {
			init(new JSONObject(json));
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ":" + json, e);
		}
	}

	User(JSONObject json) throws JSONException {
		init(json);
	}

	private void init(JSONObject json) throws JSONException {
		id = json.getLong("id");
		screenName = getString(json, "screen_name");
		name = getString(json, "name");
		location = getString(json, "location");
		description = getString(json, "description");
		profileImageUrl = getString(json, "profile_image_url");
		avatarLarge = getString(json, "avatar_large");
		if (getString(json, "gender") != null) {
			gender = json.getString("gender");
		}
		followersCount = json.optInt("followers_count");
		friendsCount = json.optInt("friends_count");
		statusesCount = json.optInt("statuses_count");
		verified = json.optBoolean("verified");
		verifiedType = json.optInt("verified_type", -1);
		verifiedReason = getString(json, "verified_reason");
		if (json.optJSONObject("status") != null) {
			statusText = getString(json.getJSONObject("status"), "text");
		}
	}

	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("idstr", String.valueOf(id));
			json.put("screen_name", screenName);
			json.put("name", name);
			json.put("location", location);
			json.put("description", description);
			json.put("profile_image_url", profileImageUrl);
			json.put("avatar_large", avatarLarge);
			json.put("gender", gender);
			json.put("followers_count", followersCount);
			json.put("friends_count", friendsCount);
			json.put("statuses_count", statusesCount);
			json.put("verified", verified);
			json.put("verified_type", verifiedType);
			json.put("verified_reason", verifiedReason);
			if (statusText != null) {
				json.put("status", new JSONObject().put("text", statusText));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	/** 用户的 JSON，可由 User(String) 解析回来 */
	@Override
	public String toString() {
		return toJSON().toString();
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	/** 头像地址，搜索建议里的用户没有（null） */
	public String getProfileImageURL() {
		return profileImageUrl;
	}

	public String getAvatarLarge() {
		return avatarLarge;
	}

	/** m、f 或 n，不为 null */
	public String getGender() {
		return gender;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public boolean isVerified() {
		return verified;
	}

	/** 认证类型，没有认证为 -1 */
	public int getVerifiedType() {
		return verifiedType;
	}

	public String getVerifiedReason() {
		return verifiedReason;
	}

	public String getStatusText() {
		return statusText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			try {
				return new User(source.readString());
			} catch (WeiboException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
