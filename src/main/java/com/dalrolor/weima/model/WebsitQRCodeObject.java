/*
 * Holds a QR code record: owner id, content, type and template strings, three counters, three
 * timestamps and a deleted marker. Parsing treats every key as optional: init reads each one only
 * when it is present and non-null, so an empty JSON object yields an instance with zero ids and
 * counters and null strings and dates. Timestamps are converted to Date through
 * DateUtils.parseDate with the pattern yyyy-MM-dd HH:mm:ss, while the other fields are copied as
 * read. The string constructor rewraps a JSONException as a WeiboException with the input text
 * appended; the JSONObject constructor passes it on.
 */
package com.dalrolor.weima.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * 水母二维码对象
 * </p>
 * 
 * <br/>
 * <br/>
 * 
 */

public class WebsitQRCodeObject implements Serializable{

	/**
	 * Fixed version id for Java serialization; changing it stops previously serialized instances
	 * from deserializing.
	 */
	private static final long serialVersionUID = 6863258720168721134L;
	
	private long id;
	private long user_id;
	private String content;
	private String type;
	private String template;
	/**
	 * Counters are int and read with getInt, unlike the long counters in UserInfo and WUserInfo.
	 */
	private int num_read;
	private int num_scanned;
	private int num_scanned_by_app;
	private Date last_scanned_at;
	private Date created_at;
	private Date updated_at;
	/**
	 * Kept as the raw string from the JSON; it is not interpreted here.
	 */
	private String deleted;

	
	/**
	 * Leaves every field at its default so it can be filled through the setters.
	 */
	public WebsitQRCodeObject(){
		
	}
	
	public WebsitQRCodeObject(String jsonString) throws WeiboException {
        super();
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }
	
	public WebsitQRCodeObject(JSONObject json) throws WeiboException, JSONException {
		init(json);
	}
	
	private void init(JSONObject json) throws JSONException,
			WeiboException {
		// Guarding each key keeps partial payloads readable; for example, "num_read": null or no
		// num_read key leaves num_read at 0.
		if(json.has("id") && (!json.isNull("id"))){
			this.id = json.getLong("id");
		}
		if(json.has("user_id") && (!json.isNull("user_id"))){
			this.user_id = json.getLong("user_id");
		}
		if(json.has("content") && (!json.isNull("content"))){
			this.content = json.getString("content");
		}
		if(json.has("type") && (!json.isNull("type"))){
			this.type = json.getString("type");
		}
		if(json.has("template") && (!json.isNull("template"))){
			this.template = json.getString("template");
		}
		
		if(json.has("num_read") && (!json.isNull("num_read"))){
			this.num_read = json.getInt("num_read");
		}
		if(json.has("num_scanned") && (!json.isNull("num_scanned"))){
			this.num_scanned = json.getInt("num_scanned");
		}
		if(json.has("num_scanned_by_app") && (!json.isNull("num_scanned_by_app"))){
			this.num_scanned_by_app = json.getInt("num_scanned_by_app");
		}
		
		if(json.has("last_scanned_at") && (!json.isNull("last_scanned_at"))){
			// The string is converted to a Date here rather than stored raw, unlike the timestamp
			// strings in UserInfo and WUserInfo.
			this.last_scanned_at = DateUtils.parseDate(json.getString("last_scanned_at"), "yyyy-MM-dd HH:mm:ss");
		}
		
		if(json.has("created_at") && (!json.isNull("created_at"))){
			this.created_at = DateUtils.parseDate(json.getString("created_at"), "yyyy-MM-dd HH:mm:ss");
		}
		
		if(json.has("updated_at") && (!json.isNull("updated_at"))){
			this.updated_at = DateUtils.parseDate(json.getString("updated_at"), "yyyy-MM-dd HH:mm:ss");
		}
		
		if(json.has("deleted") && (!json.isNull("deleted"))){
			this.deleted = json.getString("deleted");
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
    
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getNum_read() {
        return num_read;
    }

    public void setNum_read(int num_read) {
        this.num_read = num_read;
    }

    public int getNum_scanned() {
        return num_scanned;
    }

    public void setNum_scanned(int num_scanned) {
        this.num_scanned = num_scanned;
    }

    public int getNum_scanned_by_app() {
        return num_scanned_by_app;
    }

    public void setNum_scanned_by_app(int num_scanned_by_app) {
        this.num_scanned_by_app = num_scanned_by_app;
    }

    public Date getLast_scanned_at() {
        return last_scanned_at;
    }

    public void setLast_scanned_at(Date last_scanned_at) {
        this.last_scanned_at = last_scanned_at;
    }
    
    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }
    
    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }
    
    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }
}
