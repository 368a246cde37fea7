/*
 * Holds a user profile: id, name, description, a type code, four counters, three timestamps kept
 * as raw strings, and an avatar URL. The JSON constructors require all twelve of those keys; a
 * missing one makes getLong, getInt or getString throw, and the string constructor rewraps that as
 * a WeiboException with the input text appended. The five-argument constructor fills only id,
 * name, avatar URL, scan count and type, leaving the rest zero or null. The linked User is never
 * set by parsing and is attached afterwards through setUser.
 */
package com.dalrolor.weima.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = -4102915894357770542L;

    private long id;
    private String name;
    private String description;
    private int type;
    private long num_barcodes;
    private long num_watch;
    private long num_scan;
    private long num_scanned;
    private String last_login_at;
    private String created_at;
    private String updated_at;
    private String avatar_url;
    private User user;

    /**
     * The url argument becomes avatar_url and num becomes num_scan; description, the other
     * counters and the timestamps keep their defaults.
     */
    public UserInfo(long id, String name, String url, long num, int type) {
        this.id=id;
        this.name=name;
        this.avatar_url=url;
        this.num_scan=num;
        this.type=type;
    }
    
    public UserInfo(String jsonString) throws WeiboException {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }

    public UserInfo(JSONObject json) throws JSONException, WeiboException {
        init(json);
    }

    /**
     * Unlike ScanResult and WebsitQRCodeObject, no key is optional here, so any absent key fails
     * the whole parse.
     */
    private void init(JSONObject json) throws JSONException, WeiboException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        this.description=json.getString("description");
        this.type = json.getInt("type");
        this.num_barcodes = json.getLong("num_barcodes");
        this.num_watch = json.getLong("num_watch");
        this.num_scan = json.getLong("num_scan");
        this.num_scanned = json.getLong("num_scanned");
        this.last_login_at = json.getString("last_login_at");
        this.created_at = json.getString("created_at");
        this.updated_at = json.getString("updated_at");
        this.avatar_url = json.getString("avatar_url");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public long getNum_barcodes() {
        return num_barcodes;
    }

    public long getNum_watch() {
        return num_watch;
    }

    public long getNum_scan() {
        return num_scan;
    }

    public long getNum_scanned() {
        return num_scanned;
    }

    public String getLast_login_at() {
        return last_login_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
