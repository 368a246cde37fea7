/*
 * Turns a JSON object with a numeric "id" and a boolean "watched" into a serializable value. Both
 * constructors go through init. constructRelations reads the "relations" array from a wrapper
 * object and builds one instance per element, so a single bad element fails the whole call.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 用户关注对象
 * </p>
 * 
 * <br/>
 * <br/>
 * 
 */

public class Relations implements Serializable {

    private static final long serialVersionUID = -4305926799754953911L;

    private long id;
    private boolean watched;

    public Relations(String jsonString) throws WeiboException {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            // The wrapped message joins the parser's message with the raw input, so the offending
            // JSON shows up in the error.
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }

    public Relations(JSONObject json) throws JSONException, WeiboException {
        init(json);
    }

    private void init(JSONObject json) throws JSONException, WeiboException {
        // Both keys are required: getLong and getBoolean throw JSONException when a key is absent
        // or cannot be converted.
        this.id = json.getLong("id");
        this.watched = json.getBoolean("watched");
    }

    public static List<Relations> constructRelations(String jsonString) throws WeiboException {
        try {
            List<Relations> relationsList = null;
            JSONObject jsonObject = new JSONObject(jsonString);
            // The array is read as a string and then parsed again into a JSONArray.
            String relations = jsonObject.getString("relations");
            JSONArray list = new JSONArray(relations);
            int size = list.length();

            // An empty array skips this block and returns null rather than an empty list, so for
            // {"relations":[]} callers get null.
            if (size > 0) {
                relationsList = new ArrayList<Relations>(size);

                for (int i = 0; i < size; i++) {
                    relationsList.add(new Relations(list.getJSONObject(i)));
                }
                return relationsList;
            }
            return relationsList;
        } catch (JSONException e) {
            // Unlike WeiboStatus.constructMessages, a failure on any element aborts the whole
            // list.
            throw new WeiboException(e);
        }
    }

    public long getId() {
        return id;
    }

    public boolean isWatched() {
        return watched;
    }

}
