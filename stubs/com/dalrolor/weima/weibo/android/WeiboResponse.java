package com.dalrolor.weima.weibo.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 替身：weibo4j 的 WeiboResponse，各数据模型的父类，带读 JSON 的小工具。
 */
public class WeiboResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 新浪的时间格式 */
	static final String SINA_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	/** 数字或数字字符串都可；""、"null" 为 -1 */
	protected static long getLong(String key, JSONObject json) throws JSONException {
		String str = json.getString(key);
		if (str == null || str.length() == 0 || "null".equals(str)) {
			return -1;
		}
		return Long.parseLong(str);
	}

	/** 字符串值；没有或为 null 时返回 null */
	static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	static String formatDate(Date date) {
		return new SimpleDateFormat(SINA_DATE_FORMAT, Locale.US).format(date);
	}

	/** 新浪格式的时间；没有或读不出时为现在（不为 null） */
	static Date parseDate(String str) {
		if (str != null && str.length() > 0) {
			try {
				return new SimpleDateFormat(SINA_DATE_FORMAT, Locale.US).parse(str);
			} catch (ParseException e) {
			}
		}
		return new Date();
	}
}
