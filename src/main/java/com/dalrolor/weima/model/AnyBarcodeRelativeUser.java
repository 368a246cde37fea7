/*
 * Holds one user record from the barcode service, built either from a local UserInfo or from JSON.
 * JSON input goes through init, which requires every scalar key and can turn the first entry of a
 * logins array into a LoginsExternal link. The two static list builders run each array element
 * through that same path. The string constructor and the list builders rethrow parse errors as
 * WeiboException, while the JSONObject constructor lets JSONException escape to its caller.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnyBarcodeRelativeUser implements Serializable {

    private static final long serialVersionUID = 5924500453248956489L;
    
    private long id;
    private String avatar_url;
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
    private String logins;
    
    /**
     * Stays null when the source has no nested user or no non-empty logins array.
     */
    private LoginsExternal loginsExternal;
    
    public AnyBarcodeRelativeUser() {
        
    }
    
    /**
     * Copies the counters and timestamps from a UserInfo and leaves the raw logins text null. A
     * LoginsExternal pairing this id with the nested user's id is made only when getUser() is
     * non-null, and its wtype stays 0.
     */
    public AnyBarcodeRelativeUser(UserInfo user) {
        this.id = user.getId();
        this.name = user.getName();
        this.avatar_url = user.getAvatar_url();
        this.description = user.getDescription();
        this.type = user.getType();
        this.num_barcodes = user.getNum_barcodes();
        this.num_watch = user.getNum_watch();
        this.num_scan = user.getNum_scan();
        this.num_scanned = user.getNum_scanned();
        this.last_login_at = user.getLast_login_at();
        this.created_at = user.getCreated_at();
        this.updated_at = user.getUpdated_at();
        if (user.getUser() != null) {
            this.loginsExternal = new LoginsExternal(this.id, user.getUser().getId());
        }
    }
    
    public AnyBarcodeRelativeUser(JSONObject json) throws WeiboException, JSONException {
        init(json);
    }
    
    /**
     * Any parse failure, including a missing required key, is rethrown as a WeiboException whose
     * message ends with the full input text.
     */
    public AnyBarcodeRelativeUser(String json) throws WeiboException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            init(jsonObj);
        } catch (JSONException je) {
            throw new WeiboException(je.getMessage() + ":" + json, je);
        }
    }
    
    /**
     * Each scalar key is read with a throwing getter, so an absent key aborts the whole parse with
     * JSONException instead of leaving a default.
     */
    private void init(JSONObject json) throws JSONException, WeiboException {
        id = json.getLong("id");
        name = json.getString("name");
        avatar_url = json.getString("avatar_url");
        description = json.getString("description");
        type = json.getInt("type");
        num_barcodes = json.getLong("num_barcodes");
        num_watch = json.getLong("num_watch");
        num_scan = json.getLong("num_scan");
        num_scanned = json.getLong("num_scanned");
        last_login_at = json.getString("last_login_at");
        created_at = json.getString("created_at");
        updated_at = json.getString("updated_at");
        
        // logins arrives as text and is re-parsed into a JSONArray, and only its first element is
        // used. For example, a two-entry array links to the first entry's user_id and wid.
        if (json.has("logins") && !json.isNull("logins")) {
            logins = json.getString("logins");
            JSONArray loginsJSON = new JSONArray(logins);
            if (loginsJSON != null && loginsJSON.length() > 0) {
                loginsExternal = new LoginsExternal(loginsJSON.getJSONObject(0));
            }
        }
    }
    
    /**
     * Returns null, not an empty list, when the array is empty, and a single malformed element
     * fails the whole list.
     */
    public static List<AnyBarcodeRelativeUser> constructAnyBarcodeRelatedUserList(JSONArray list) throws WeiboException {
        List<AnyBarcodeRelativeUser> users = null;
        try {
            int size = list.length();
            if (size > 0) {
                users = new ArrayList<AnyBarcodeRelativeUser>(size);
                for (int i = 0; i < size; i++) {
                    AnyBarcodeRelativeUser user = new AnyBarcodeRelativeUser(list.getJSONObject(i));
                    users.add(user);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        } catch (WeiboException te) {
            throw te;
        }
        return users;
    }
    
    /**
     * Expects an object whose users value is read as text and re-parsed as an array. A missing
     * users key surfaces as WeiboException, and an empty array yields null.
     */
    public static List<AnyBarcodeRelativeUser> constructAnyBarcodeRelatedUserList(String json) throws WeiboException {
        List<AnyBarcodeRelativeUser> users = null;
        try {
            JSONObject obj = new JSONObject(json);
            String userJson = obj.getString("users");
            JSONArray list = new JSONArray(userJson);
            int size = list.length();
            if (size > 0) {
                users = new ArrayList<AnyBarcodeRelativeUser>(size);
                for (int i = 0; i < size; i++) {
                    AnyBarcodeRelativeUser user = new AnyBarcodeRelativeUser(list.getJSONObject(i));
                    users.add(user);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        } catch (WeiboException te) {
            throw te;
        }
        return users;
    }
    
    public long getId() {
        return id;
    }

    public String getAvatar_url() {
        return avatar_url;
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

    /**
     * Null unless the source carried a linked account.
     */
    public LoginsExternal getLoginsExternal() {
        return loginsExternal;
    }
    
}
