/*
 * Holds a record with ids id and wid, a wtype code, read and scan counts, creation and last-scan
 * timestamps as strings, and an optional User built from the content field. Parsing requires the
 * seven keys id, wid, wtype, num_read, num_scanned, created_at and last_scanned_at, while content
 * is read only when present and non-null. The string constructor rewraps a JSONException as a
 * WeiboException carrying the input text; the JSONObject constructor lets it through. The
 * six-argument constructor leaves wtype at zero and user null.
 */
package com.dalrolor.weima.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;

public class WUserInfo {
    private long id;
    private long wid;
    private long wtype;
    private long num_read;
    private long num_scanned;
    private String created_at;
    private String last_scanned_at;
    private String content;
    private User user;

    public WUserInfo() {

    }

    public WUserInfo(long id, long wid, long num_read, long num_scanned,
            String created_at, String last_scanned_at) {
        this.id = id;
        this.wid = wid;
        this.num_read = num_read;
        this.num_scanned = num_scanned;
        this.created_at = created_at;
        this.last_scanned_at = last_scanned_at;
    }

    public WUserInfo(String jsonString) throws WeiboException {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }

    public WUserInfo(JSONObject json) throws JSONException, WeiboException {
        init(json);
    }

    private void init(JSONObject json) throws JSONException, WeiboException {
        this.id = json.getLong("id");
        this.wid = json.getLong("wid");
        this.wtype = json.getLong("wtype");
        this.num_read = json.getLong("num_read");
        this.num_scanned = json.getLong("num_scanned");
        this.created_at = json.getString("created_at");
        this.last_scanned_at = json.getString("last_scanned_at");

        // Content holds the text from which the User is built; without it getUser returns null.
        if (json.has("content") && !json.isNull("content")) {
            this.content = json.getString("content");
            if (this.content != null)
                this.user = new User(this.content);
        }
    }

    public long getId() {
        return id;
    }

    /**
     * Takes an int although id is a long, so ids above Integer.MAX_VALUE cannot be set through
     * this method.
     */
    public void setId(int id) {
        this.id = id;
    }

    public long getWid() {
        return wid;
    }
    
    /**
     * There is no setter for wtype; only JSON parsing assigns it.
     */
    public long getWtype(){
        return wtype;
    }

    public void setWid(long wid) {
        this.wid = wid;
    }

    public long getNumRead() {
        return num_read;
    }

    public void setNumRead(long num_read) {
        this.num_read = num_read;
    }

    public long getNumScanned() {
        return num_scanned;
    }

    public void setNumScanned(long num_scanned) {
        this.num_scanned = num_scanned;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getLastScannedAt() {
        return last_scanned_at;
    }

    public void setLastScannedAt(String last_scanned_at) {
        this.last_scanned_at = last_scanned_at;
    }

    public User getUser() {
        return user;
    }
}
