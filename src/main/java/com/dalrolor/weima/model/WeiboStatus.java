/*
 * Parses a JSON record into a value with a required "id" and "wid", plus optional counters,
 * timestamps, content, extra text, a favorite flag and a barcode list. The "content" string is
 * parsed again, either as a User or as a Status, and the static isUser flag picks which one.
 * Because that flag is shared by every instance, its value at the moment a constructor runs
 * decides the result. constructMessages sets the flag to false, parses each element of the
 * "messages" array, and logs and skips elements that fail.
 */
package com.dalrolor.weima.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * 水母微博
 * </p>
 * 
 * <br/>
 * <br/>
 * 
 */

public class WeiboStatus implements Serializable {

    private static final long serialVersionUID = -6758499536025348210L;

    private long id;
    private long wid;// 水母ID
    private int wtype;// 水母类型
    private String author_wid;
    private long num_read;
    private long num_recommended;
    private long num_scanned;
    private long num_scanned_by_app;
    private long num_watched;// 关注数目
    private Date last_scanned_at;
    private Date created_at;
    private Date updated_at;
    private String content;// 内容
    private String extra;
    private Status status;// 动作
    private User user;// 用户
    private List<QRCode> qrcodeList;// 二维码
    private boolean favorite;
    /**
     * This static flag is shared by all instances and all callers. In the shown code only
     * constructMessages writes it, always to false, so content is parsed as a Status unless other
     * code sets the flag first.
     */
    private static boolean isUser = false; // 内容按用户解析还是按动作解析

    public WeiboStatus(String jsonString) throws WeiboException {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }

    public WeiboStatus(JSONObject json) throws JSONException, WeiboException {
        init(json);
    }

    /**
     * Only "id" and "wid" are required. Any other key that is absent leaves its field at the
     * default of 0, null or false.
     */
    private void init(JSONObject json) throws JSONException, WeiboException {
        this.id = json.getLong("id");
        this.wid = json.getLong("wid");

        // Only "wtype", "content" and "barcodes" are checked for JSON null. The numeric keys below
        // only go through has(), so getLong handles an explicit null value.
        if (json.has("wtype") && !json.isNull("wtype"))
            this.wtype = json.getInt("wtype");

        if (json.has("author_wid"))
            this.author_wid = json.getString("author_wid");
        if (json.has("num_read"))
            this.num_read = json.getLong("num_read");
        if (json.has("num_recommended"))
            this.num_recommended = json.getLong("num_recommended");

        if (json.has("num_scanned"))
            this.num_scanned = json.getLong("num_scanned");

        if (json.has("num_scanned_by_app"))
            this.num_scanned_by_app = json.getLong("num_scanned_by_app");

        if (json.has("num_watched"))
            this.num_watched = json.getLong("num_watched");

        // All three timestamps use the pattern "yyyy-MM-dd HH:mm:ss" through DateUtils.parseDate.
        if (json.has("last_scanned_at"))
            this.last_scanned_at = DateUtils.parseDate(json.getString("last_scanned_at"), "yyyy-MM-dd HH:mm:ss");

        if (json.has("created_at"))
            this.created_at = DateUtils.parseDate(json.getString("created_at"), "yyyy-MM-dd HH:mm:ss");

        if (json.has("updated_at"))
            this.updated_at = DateUtils.parseDate(json.getString("updated_at"), "yyyy-MM-dd HH:mm:ss");

        if (json.has("content") && !json.isNull("content"))
            this.content = json.getString("content");

        // This must run after content is read. At most one of user and status gets set, and with
        // no content both stay null.
        if (this.content != null) {
            if (isUser) {// 如果是用戶
                this.user = new User(this.content);
            } else {
                this.status = new Status(this.content);
            }
        }

        if (json.has("favorite"))
            this.favorite = json.getBoolean("favorite");

        if (json.has("extra"))
            this.extra = json.getString("extra");

        // The barcode array is read as a string, parsed again, and passed to
        // QRCode.constructQRCodes.
        if (json.has("barcodes") && !json.isNull("barcodes")) {
            String jsonStr = json.getString("barcodes");
            JSONArray jsonArray = new JSONArray(jsonStr);
            this.qrcodeList = QRCode.constructQRCodes(jsonArray);
        }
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

    public String getAuthor_wid() {
        return author_wid;
    }

    public long getNum_read() {
        return num_read;
    }

    public long getNum_recommended() {
        return num_recommended;
    }

    public long getNum_scanned() {
        return num_scanned;
    }

    public long getNum_scanned_by_app() {
        return num_scanned_by_app;
    }

    public long getNum_Watched() {
        return num_watched;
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

    public Status getStatus() {
        return status;
    }

    public User getUser() {
        return user;
    }

    public List<QRCode> getQRCodeList() {
        return qrcodeList;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Favorite is the only field a setter can change after parsing.
     */
    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }

    public static List<WeiboStatus> constructMessages(String jsonString) throws WeiboException {

        JSONArray list;
        try {
            List<WeiboStatus> weiboStatus = null;
            JSONObject jsonObject = new JSONObject(jsonString);
            String message = jsonObject.getString("messages");
            // The flag is reset before the loop so that every element's content in this batch
            // becomes a Status, whatever value an earlier caller left in it.
            isUser = false;// 设为false
            list = new JSONArray(message);
            int size = list.length();
            if (size > 0) {
                weiboStatus = new ArrayList<WeiboStatus>(size);
                for (int i = 0; i < size; i++) {
                    // Each element is parsed in its own try block, so a failure is logged and
                    // skipped. The result can therefore be shorter than the array: three elements
                    // where the second lacks "wid" give a list of two.
                    try {
                        weiboStatus.add(new WeiboStatus(list.getJSONObject(i)));
                    } catch (JSONException e) {
                    	Log.e("new WeiboStatus", e.toString());
                    } catch (WeiboException e) {
                    	Log.e("new WeiboStatus", e.toString());
                    }
                }
                return weiboStatus;
            }
            // Reached only when the array is empty, which returns null instead of an empty list.
            return weiboStatus;
        } catch (JSONException e) {
            // A malformed outer object or a missing "messages" key ends up here, unlike
            // per-element failures.
            throw new WeiboException(e);
        }
    }

}
