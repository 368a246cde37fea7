/*
 * Models the object a barcode points to, with its scan and thumbs-up/down counters and its latest
 * comments, built from a JSON object or its text. Each key is copied only when present and not
 * JSON null, so absent counters stay 0 and the date and comment fields stay null. The comment text
 * is parsed into a list of AnyBarcodeComment, so callers can read both the raw text and
 * getCommentList.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.weibo.android.WeiboResponse;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AnyBarcodeObject extends WeiboResponse implements Serializable {

	private static final long serialVersionUID = -6922833533907595232L;

	private long id;
	
	private int vtype;
	
	private long vid;
	
	private long num_scanned;
	
	private long num_thumb_up;
	
	private long num_thumb_down;
	/** JSON array text of the latest comments, parsed into commentsList */
	private String latest_comments;

	private Date created_at;
	
	/** 评论列表 */
	private List<AnyBarcodeComment> commentsList;
	
	public AnyBarcodeObject() {

	}

	public AnyBarcodeObject(JSONObject json) throws WeiboException,
			JSONException {
		init(json);
	}

	/**
	 * A JSONException from parsing the text is rethrown as WeiboException carrying the parser
	 * message, a colon and the input.
	 */
	public AnyBarcodeObject(String str) throws WeiboException {
		try {
			JSONObject json = new JSONObject(str);
			init(json);
		} catch (JSONException je) {
			throw new WeiboException(je.getMessage() + ":" + str, je);
		}
	}

	private void init(JSONObject json) throws JSONException, WeiboException {
		if(json.has("id")&&!json.isNull("id")){
			this.id = json.getLong("id");
		}
		if(json.has("vtype")&&!json.isNull("vtype")){
			this.vtype = json.getInt("vtype");
		}
		if(json.has("vid")&&!json.isNull("vid")){
			// Unlike the other numeric keys, vid is read through the getLong helper inherited from
			// WeiboResponse, which takes the key and the object.
			this.vid = getLong("vid", json);
		}
		if(json.has("num_scanned")&&!json.isNull("num_scanned")){
			this.num_scanned = json.getLong("num_scanned");
		}
		if(json.has("num_thumb_up")&&!json.isNull("num_thumb_up")){
			this.num_thumb_up = json.getLong("num_thumb_up");
		}
		if(json.has("num_thumb_down")&&!json.isNull("num_thumb_down")){
			this.num_thumb_down = json.getLong("num_thumb_down");
		}
		if(json.has("created_at")&&!json.isNull("created_at")){
			this.created_at = DateUtils.parseDate(json.getString("created_at"),
					"yyyy-MM-dd HH:mm:ss");
		}
		// Text that is not a valid JSON array makes the JSONArray constructor throw JSONException,
		// which init passes on. The list is built only here, so setLatest_comments does not change
		// it.
		if(json.has("latest_comments") && !json.isNull("latest_comments")){
			latest_comments = json.getString("latest_comments");
			JSONArray jsonArray = new JSONArray(latest_comments);
			commentsList = AnyBarcodeComment.constructComments(jsonArray);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getVtype() {
		return vtype;
	}

	public void setVtype(int vtype) {
		this.vtype = vtype;
	}

	public long getVid() {
		return vid;
	}

	public void setVid(long vid) {
		this.vid = vid;
	}

	public long getNum_scanned() {
		return num_scanned;
	}

	public void setNum_scanned(long num_scanned) {
		this.num_scanned = num_scanned;
	}

	public long getNum_thumb_up() {
		return num_thumb_up;
	}

	public void setNum_thumb_up(long num_thumb_up) {
		this.num_thumb_up = num_thumb_up;
	}

	public long getNum_thumb_down() {
		return num_thumb_down;
	}

	public void setNum_thumb_down(long num_thumb_down) {
		this.num_thumb_down = num_thumb_down;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public String getLatest_comments() {
		return latest_comments;
	}

	public void setLatest_comments(String latest_comments) {
		this.latest_comments = latest_comments;
	}

	/**
	 * Returns the held list itself, or null when no latest_comments key was read.
	 */
	public List<AnyBarcodeComment> getCommentList() {
		return commentsList;
	}
	
}
