/*
 * Turns JSON comment records into serializable beans. The private init method fills the fields
 * from one JSON object. The constructors feed it either a parsed object or a raw string. The two
 * constructComments methods run that per-element construction over an array, either given directly
 * or read from the "comments" key of a larger response. JSON parse failures reach callers as
 * WeiboException rather than JSONException.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnyBarcodeComment implements Serializable {

	private static final long serialVersionUID = 8251784668890792028L;

	private long id;
	
	private long user_id;
	
	private String user_name;
	
	private String user_avatar_url;
	
	private long any_object_id;
	
	private String content;
	
	private Date created_at;
	
	public AnyBarcodeComment() {

	}

	public AnyBarcodeComment(JSONObject json) throws WeiboException,
			JSONException {
		init(json);
	}

	public AnyBarcodeComment(String str) throws WeiboException {
		try {
			JSONObject json = new JSONObject(str);
			init(json);
		} catch (JSONException je) {
			// Appends the raw input to the parser's message, so the failing text appears in the
			// exception.
			throw new WeiboException(je.getMessage() + ":" + str, je);
		}
	}

	private void init(JSONObject json) throws JSONException, WeiboException {
		// Each field is copied only when its key is present and not JSON null. Absent keys leave
		// numeric fields at 0 and strings or dates at null, so a partial object yields a partially
		// filled bean rather than an error.
		if(json.has("id") && !json.isNull("id")){
			this.id = json.getLong("id");
		}
		if(json.has("user_id") && !json.isNull("user_id")){
			this.user_id = json.getLong("user_id");
		}
		if(json.has("user_name") && !json.isNull("user_name")){
			this.user_name = json.getString("user_name");
		}
		if(json.has("user_avatar_url") && !json.isNull("user_avatar_url")){
			this.user_avatar_url = json.getString("user_avatar_url");
		}
		if(json.has("any_object_id") && !json.isNull("any_object_id")){
			this.any_object_id = json.getLong("any_object_id");
		}
		if(json.has("content") && !json.isNull("content")){
			this.content = json.getString("content");
		}
		if(json.has("created_at") && !json.isNull("created_at")){
			// The text is parsed with the fixed pattern "yyyy-MM-dd HH:mm:ss", e.g. a value in the
			// form 2000-01-31 08:05:00.
			this.created_at = DateUtils.parseDate(json.getString("created_at"),
					"yyyy-MM-dd HH:mm:ss");
		}
	}

	public static List<AnyBarcodeComment> constructComments(JSONArray list)
			throws WeiboException {
		try {
			int size = list.length();
			// An empty array gives null rather than an empty list. For example, length() of 0
			// skips the allocation and returns null, so callers must check for null before
			// iterating.
			List<AnyBarcodeComment> anyBarcodeCommentList = null;
			if (size > 0) {
				anyBarcodeCommentList = new ArrayList<AnyBarcodeComment>(size);
				for (int i = 0; i < size; i++) {
					anyBarcodeCommentList.add(new AnyBarcodeComment(list.getJSONObject(i)));
				}
			}
			return anyBarcodeCommentList;
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (WeiboException te) {
			throw te;
		}
	}

	public static List<AnyBarcodeComment> constructComments(String jsondata)
			throws WeiboException {
		try {
			// The outer object must contain "comments"; if it is missing, getString throws
			// JSONException, which is rethrown below as WeiboException. The value is read as a
			// string and parsed again as an array.
			String jsonStr = new JSONObject(jsondata).getString("comments");
			JSONArray list = new JSONArray(jsonStr);
			
			int size = list.length();
			// Same rule as the array overload: no elements means a null result, not an empty list.
			List<AnyBarcodeComment> anyBarcodeCommentList = null;
			if (size > 0) {
				anyBarcodeCommentList = new ArrayList<AnyBarcodeComment>(size);
				for (int i = 0; i < size; i++) {
					anyBarcodeCommentList.add(new AnyBarcodeComment(list.getJSONObject(i)));
				}
			}
			return anyBarcodeCommentList;
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (WeiboException te) {
			throw te;
		}

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_avatar_url() {
		return user_avatar_url;
	}

	public void setUser_avatar_url(String user_avatar_url) {
		this.user_avatar_url = user_avatar_url;
	}

	public long getAny_object_id() {
		return any_object_id;
	}

	public void setAny_object_id(long any_object_id) {
		this.any_object_id = any_object_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}
	
}
