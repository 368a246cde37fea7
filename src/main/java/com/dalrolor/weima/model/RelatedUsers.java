/*
 * Holds a small user summary (id, name, avatar URL) read from JSON. constructRelatedUsers builds
 * one per element of a JSON array. After parsing, the setters let callers change the fields.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelatedUsers implements Serializable {

    private static final long serialVersionUID = -9012424483769807785L;

    private long id;
    
    private String name;
    
    private String avatar_url;
    
    public RelatedUsers() {
        
    }
    
    public RelatedUsers(JSONObject json) throws WeiboException, JSONException {
        init(json);
    }
    
    public RelatedUsers(String json) throws WeiboException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            init(jsonObj);
        } catch (JSONException je) {
            // The raw input is appended to the message so a bad payload can be seen in logs.
            throw new WeiboException(je.getMessage() + ":" + json, je);
        }
    }
    
    /**
     * Every key is optional: a missing or JSON-null key leaves id at 0, or name or avatar_url at
     * null, with no error.
     */
    private void init(JSONObject obj) throws JSONException, WeiboException {
        if (obj.has("id") && !obj.isNull("id")) {
            id = obj.getLong("id");
        }
        if (obj.has("name") && !obj.isNull("name")) {
            name = obj.getString("name");
        }
        if (obj.has("avatar_url") && !obj.isNull("avatar_url")) {
            avatar_url = obj.getString("avatar_url");
        }
    }
    
    /**
     * Returns null, not an empty list, for an empty array. A non-object element makes
     * getJSONObject throw, and that failure is rethrown as a WeiboException, which drops the items
     * parsed so far.
     */
    public static List<RelatedUsers> constructRelatedUsers(JSONArray array) throws WeiboException {
        List<RelatedUsers> relatedUsers = null;
        try {
            int size = array.length();
            if (size > 0) {
                relatedUsers = new ArrayList<RelatedUsers>(size);
                for (int i = 0; i < size; i++) {
                    RelatedUsers relatedUser = new RelatedUsers(array.getJSONObject(i));
                    relatedUsers.add(relatedUser);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        } catch (WeiboException te) {
            // A WeiboException from an element constructor passes through unchanged instead of
            // being wrapped again.
            throw te;
        }
        return relatedUsers;
    }
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }

    /**
     * The accessor names use a "user_" prefix, but they read and write the name and avatar_url
     * fields filled by init.
     */
    public String getUser_name() {
        return name;
    }

    public void setUser_name(String user_name) {
        this.name = user_name;
    }

    public String getUser_avatar_url() {
        return avatar_url;
    }

    public void setUser_avatar_url(String user_avatar_url) {
        this.avatar_url = user_avatar_url;
    }
    
}
