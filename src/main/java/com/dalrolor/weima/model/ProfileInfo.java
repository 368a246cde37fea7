/*
 * Turns a server JSON record about one profile into an object holding counters, timestamps, the
 * owning User and an optional list of QRCode entries. Parsing runs once, from either constructor
 * into init, and no setters follow. constructProfile unwraps a "profiles" array into a list of
 * these objects, and compareTo orders them by wid.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileInfo implements Comparable<Object>, Serializable {

    private static final long serialVersionUID = 8227650156273670546L;
    private long id;
    private long wid;
    private int wtype;
    private long num_read;
    private long num_scanned;
    private long num_watched;
    private long num_scanned_by_app;
    private Date last_scanned_at;
    private Date created_at;
    private Date updated_at;
    private String content;
    private User user;
    private List<QRCode> qrcodeList;

    public ProfileInfo() {
    }

    /**
     * Any JSONException from parsing the text or from init is rethrown as a WeiboException whose
     * message ends with the raw input, so the bad payload shows up in logs.
     */
    public ProfileInfo(String json) throws WeiboException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            init(jsonObj);
        } catch (JSONException je) {
            throw new WeiboException(je.getMessage() + ":" + json, je);
        }
    }

    public ProfileInfo(JSONObject json) throws JSONException, WeiboException {
        init(json);
    }

    private void init(JSONObject json) throws JSONException, WeiboException {
        // id and wid are the only required keys: getLong throws JSONException when either is
        // missing, which aborts the whole object.
        id = json.getLong("id");
        wid = json.getLong("wid");
        // Each optional key is read only when it is present and not JSON null, so an absent
        // counter stays 0 and an absent date, content or list stays null.
        if (json.has("wtype") && !json.isNull("wtype"))
            wtype = json.getInt("wtype");
        if (json.has("num_read") && !json.isNull("num_read"))
            num_read = json.getLong("num_read");
        if (json.has("num_scanned") && !json.isNull("num_scanned"))
            num_scanned = json.getLong("num_scanned");
        if (json.has("num_scanned_by_app") && !json.isNull("num_scanned_by_app"))
            num_scanned_by_app = json.getLong("num_scanned_by_app");
        if (json.has("num_watched") && !json.isNull("num_watched"))
            num_watched = json.getLong("num_watched");
        if (json.has("last_scanned_at") && !json.isNull("last_scanned_at"))
            last_scanned_at = DateUtils.parseDate(json.getString("last_scanned_at"), "yyyy-MM-dd HH:mm:ss");
        if (json.has("created_at") && !json.isNull("created_at"))
            created_at = DateUtils.parseDate(json.getString("created_at"), "yyyy-MM-dd HH:mm:ss");
        if (json.has("updated_at") && !json.isNull("updated_at"))
            updated_at = DateUtils.parseDate(json.getString("updated_at"), "yyyy-MM-dd HH:mm:ss");
        if (json.has("content") && !json.isNull("content")) {
            // The content text is kept as is and also handed to User's String constructor, so user
            // is set exactly when content is present.
            content = json.getString("content");
            if (content != null) {
                user = new User(content);
            }
        }
        if (json.has("barcodes") && !json.isNull("barcodes")) {
            // barcodes is read as text and then parsed again as an array before it goes to
            // QRCode.constructQRCodes.
            String qrcodeJson = json.getString("barcodes");
            JSONArray qrcodeJsonArray = new JSONArray(qrcodeJson);
            qrcodeList = QRCode.constructQRCodes(qrcodeJsonArray);
        }
    }

    /**
     * Expects a top-level object with a "profiles" array. It returns null, not an empty list, when
     * that array is empty. One malformed element makes the whole call fail with a WeiboException.
     */
    public static List<ProfileInfo> constructProfile(String json) throws WeiboException {
        List<ProfileInfo> profiles = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String jsonString = jsonObject.getString("profiles");
            JSONArray jsonArray = new JSONArray(jsonString);
            int size = jsonArray.length();
            if (size > 0) {
                profiles = new ArrayList<ProfileInfo>(size);
                for (int i = 0; i < size; i++) {
                    ProfileInfo profile = new ProfileInfo(jsonArray.getJSONObject(i));
                    profiles.add(profile);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        }
        return profiles;
    }

    public long getId() {
        return id;
    }

    public long getWid() {
        return wid;
    }

    public int getWtype() {
        return wtype;
    }

    public long getNum_read() {
        return num_read;
    }

    public long getNum_scanned() {
        return num_scanned;
    }

    public long getNum_watched() {
        return num_watched;
    }

    public long getNum_scanned_by_app() {
        return num_scanned_by_app;
    }

    public Date getLast_scanned_at() {
        return last_scanned_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public String getContent() {
        return content;
    }

    public User getUser() {
        return user;
    }

    public List<QRCode> getQRCodeList() {
        return qrcodeList;
    }

    @Override
    public int compareTo(Object another) {
        // Orders by wid only and maps the difference to -1, 0 or 1; for example wid 7 against wid
        // 4 gives diff 3 and returns 1. The cast fails with ClassCastException for any argument
        // that is not a ProfileInfo.
        long diff = getWid() - ((ProfileInfo) another).getWid();
        if (diff > 0) {

            return 1;
        } else if (diff == 0) {
            return 0;
        }
        return -1;
    }

}
