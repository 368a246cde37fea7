/*
 * Pairs a user_id with a wid and an optional wtype, built from two ids or from JSON and editable
 * through setters. The string constructor wraps parse failures in a WeiboException that carries
 * the input text.
 */
package com.dalrolor.weima.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;

public class LoginsExternal implements Serializable {

    private static final long serialVersionUID = 6757080439523688652L;
    
    private long user_id;
    private long wid;
    private int wtype;
    
    public LoginsExternal() {
        
    }
    
    /**
     * wtype stays 0 when built this way.
     */
    public LoginsExternal(long user_id, long wid) {
        this.user_id = user_id;
        this.wid = wid;
    }
    
    public LoginsExternal(String json) throws WeiboException {
        try {
            JSONObject obj = new JSONObject(json);
            init(obj);
        } catch (JSONException jsone) {
            throw new WeiboException(jsone.getMessage() + ":" + json, jsone);
        }
    }
    
    public LoginsExternal(JSONObject obj) throws JSONException, WeiboException {
        init(obj);
    }
    
    /**
     * user_id and wid are required and throw JSONException when absent. wtype keeps 0 when it is
     * missing or JSON null, so {"user_id":5,"wid":9} yields wtype 0.
     */
    private void init(JSONObject obj) throws JSONException, WeiboException {
        user_id = obj.getLong("user_id");
        wid = obj.getLong("wid");
        if (obj.has("wtype") && !obj.isNull("wtype"))
            wtype = obj.getInt("wtype");
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public long getWid() {
        return wid;
    }

    public void setWid(long wid) {
        this.wid = wid;
    }

    public int getWtype() {
        return wtype;
    }

    public void setWtype(int wtype) {
        this.wtype = wtype;
    }
    
}
