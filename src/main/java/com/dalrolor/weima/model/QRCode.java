/*
 * Models one barcode record from JSON and classifies it. init copies whichever fields are present
 * and parses the three timestamps. It then uses the numeric type and the tag to decide whether the
 * embedded object text becomes a WeiboStatus, ProfileInfo or WebsitQRCodeObject, and which
 * AnyBarcodeTypeMark to set. The static constructQRCodes methods run every array element through
 * that path and return null for an empty array. No setter re-runs the classification, so typeMark
 * and hasObject reflect only the JSON parse.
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

public class QRCode implements Serializable {

    private static final long serialVersionUID = 166539646287881506L;
    
    private long id;
    private String content;
    private String tag;
    private long mblog_wid;
    /**
     * init does not read this field; only setUser assigns it.
     */
    private User user;
    private String guid;
    private int type;
    private long user_id;
    private String extra;
    private String object_id;
    private int num_scanned;
    private int num_scanned_by_app;
    private Date last_scanned_at;
    private Date created_at;
    private Date updated_at;
    private String object;
    
    private WeiboStatus weiboStatus;
    private ProfileInfo profileInfo;
    private WebsitQRCodeObject websiteQrcodeObject;
    /**
     * Null after the no-argument constructor, and also when type is 0 and tag is neither xingfuma
     * nor null.
     */
    private AnyBarcodeTypeMark typeMark;
    /**
     * True only when object text was present and type is 0, 1, 2 or 4.
     */
    private boolean hasObject;
    
    /**
     * Compared case-insensitively with the tag for type 0, and with the decoded website object's
     * own type for type 4.
     */
    private static final String XINGFUMA_NULL_TAG = "xingfuma";
    
    public QRCode() {
        typeMark = null;
        websiteQrcodeObject = null;
    }
    
    public QRCode(JSONObject json) throws WeiboException, JSONException {
        init(json);
    }
    
    public QRCode(String json) throws WeiboException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            init(jsonObj);
        } catch (JSONException je) {
            throw new WeiboException(je.getMessage() + ":" + json, je);
        }
    }
    
    /**
     * Every key is optional, and an absent or JSON-null key leaves its field at the default of 0
     * or null. A bare {} therefore yields id 0 and typeMark VCODE_OTHER.
     */
    private void init(JSONObject obj) throws JSONException, WeiboException {
        if (obj.has("id") && !obj.isNull("id")) {
            id = obj.getLong("id");
        }
        if (obj.has("content") && !obj.isNull("content")) {
            content = obj.getString("content");
        }
        if (obj.has("tag") && !obj.isNull("tag")) {
            tag = obj.getString("tag");
        }
        if (obj.has("mblog_wid") && !obj.isNull("mblog_wid")) {
            mblog_wid = obj.getLong("mblog_wid");
        }
        if (obj.has("guid") && !obj.isNull("guid")) {
            guid = obj.getString("guid");
        }
        if (obj.has("type") && !obj.isNull("type")) {
            type = obj.getInt("type");
        }
        if (obj.has("extra") && !obj.isNull("extra")) {
            extra = obj.getString("extra");
        }
        if (obj.has("object_id") && !obj.isNull("object_id")) {
            object_id = obj.getString("object_id");
        }
        if (obj.has("user_id") && !obj.isNull("user_id")) {
            user_id = obj.getLong("user_id");
        }
        if (obj.has("num_scanned") && !obj.isNull("num_scanned")) {
            num_scanned = obj.getInt("num_scanned");
        }
        if (obj.has("num_scanned_by_app") && !obj.isNull("num_scanned_by_app")) {
            num_scanned_by_app = obj.getInt("num_scanned_by_app");
        }
        if (obj.has("last_scanned_at") && !obj.isNull("last_scanned_at")) {
            // All three timestamps are parsed by DateUtils.parseDate with the pattern yyyy-MM-dd
            // HH:mm:ss.
            last_scanned_at = DateUtils.parseDate(obj.getString("last_scanned_at"), "yyyy-MM-dd HH:mm:ss");
        }
        if (obj.has("created_at") && !obj.isNull("created_at")) {
            created_at = DateUtils.parseDate(obj.getString("created_at"), "yyyy-MM-dd HH:mm:ss");
        }
        if (obj.has("updated_at") && !obj.isNull("updated_at")) {
            updated_at = DateUtils.parseDate(obj.getString("updated_at"), "yyyy-MM-dd HH:mm:ss");
        }
        // This branch must stay after the tag and type reads, because it dispatches on both. The
        // raw text is stored in object even when it is not decoded.
        if (obj.has("object") && !obj.isNull("object")) {
            object = obj.getString("object");
            hasObject = true;
            // For type 0, a tag of "XingFuMa" (case ignored) marks VCODE_XINGFUMA without decoding
            // anything. A null tag or the literal text "null" decodes a WeiboStatus. Any other tag
            // leaves typeMark null while hasObject stays true.
            if (type == 0) {
                if (XINGFUMA_NULL_TAG.equalsIgnoreCase(tag)) {
                    typeMark = AnyBarcodeTypeMark.VCODE_XINGFUMA;
                } else if (tag == null || "null".equalsIgnoreCase(tag)) {
                    weiboStatus = new WeiboStatus(object);
                    typeMark = AnyBarcodeTypeMark.VCODE_STATUS;
                }
            } else if (type == 1) {
                // Type 1 always decodes the object as a status.
                typeMark = AnyBarcodeTypeMark.VCODE_STATUS;
                weiboStatus = new WeiboStatus(object);
            } else if (type == 2) {
                // Type 2 decodes the object as a user profile.
                typeMark = AnyBarcodeTypeMark.VCODE_USER;
                profileInfo = new ProfileInfo(object);
            } else if (type == 4) {
                // Type 4 decodes a website object. It picks VCODE_XINGFUMA when that object's own
                // type equals xingfuma ignoring case, and VCODE_WEBSIT otherwise.
                websiteQrcodeObject = new WebsitQRCodeObject(object);
                if (websiteQrcodeObject != null) {
                    if (XINGFUMA_NULL_TAG.equalsIgnoreCase(websiteQrcodeObject.getType())) {
                        typeMark = AnyBarcodeTypeMark.VCODE_XINGFUMA;
                    } else {
                        typeMark = AnyBarcodeTypeMark.VCODE_WEBSIT;
                    }
                } else {
                    typeMark = AnyBarcodeTypeMark.VCODE_OTHER;
                }
            } else {
                // Any other type, such as 3, keeps the raw text but marks hasObject false and
                // VCODE_OTHER.
                hasObject = false;
                typeMark = AnyBarcodeTypeMark.VCODE_OTHER;
            }
        } else {
            // A missing object key, or a JSON null, also means VCODE_OTHER.
            hasObject = false;
            typeMark = AnyBarcodeTypeMark.VCODE_OTHER;
        }
    }
    
    /**
     * Expects an object whose barcodes value is read as text and re-parsed as an array. It returns
     * null for an empty array and fails entirely on any bad element.
     */
    public static List<QRCode> constructQRCodes(String json) throws WeiboException {
        List<QRCode> qrcodes = null;
        try {
            JSONObject j = new JSONObject(json);
            String str = j.getString("barcodes");
            JSONArray list = new JSONArray(str);
            int size = list.length();
            if (size > 0) {
                qrcodes = new ArrayList<QRCode>(size);
                for (int i = 0; i < size; i++) {
                    QRCode qrcode = new QRCode(list.getJSONObject(i));
                    qrcodes.add(qrcode);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        } catch (WeiboException te) {
            throw te;
        }
        return qrcodes;
    }
    
    /**
     * Runs the same loop over an already parsed array, turning a JSONException from any element
     * into a WeiboException.
     */
    public static List<QRCode> constructQRCodes(JSONArray array) throws WeiboException {
        List<QRCode> qrcodes = null;
        try {
            int size = array.length();
            if (size > 0) {
                qrcodes = new ArrayList<QRCode>(size);
                for (int i = 0; i < size; i++) {
                    QRCode qrcode = new QRCode(array.getJSONObject(i));
                    qrcodes.add(qrcode);
                }
            }
        } catch (JSONException jsone) {
            throw new WeiboException(jsone);
        } catch (WeiboException te) {
            throw te;
        }
        return qrcodes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    public String getTag() {
        return tag;
    }
    
    public long getMblogWid() {
        return mblog_wid;
    }
    
    public void setMblogWid(long mblog_wid) {
        this.mblog_wid = mblog_wid;
    }
    
    public User getUser() {
        return user;
    }
    
    public void setUser(User user) {
        this.user = user;
    }
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
    
    public String getExtra() {
        return extra;
    }
    
    public void setObjectId(String object_id) {
        this.object_id = object_id;
    }
    
    public String getObjectId() {
        return object_id;
    }
    
    public void setNumScanned(int num_scanned) {
        this.num_scanned = num_scanned;
    }
    
    public int getNumScanned() {
        return num_scanned;
    }
    
    public void setNumScannedByApp(int num_scanned_by_app) {
        this.num_scanned_by_app = num_scanned_by_app;
    }
    
    public int getNumScannedByApp() {
        return num_scanned_by_app;
    }
    
    public void setLastScannedAt(Date last_scanned_at) {
        this.last_scanned_at = last_scanned_at;
    }
    
    public Date getLastScannedAt() {
        return last_scanned_at;
    }
    
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }
    
    public Date getCreatedAt() {
        return created_at;
    }
    
    public void setUpdatedAt(Date updated_at) {
        this.updated_at = updated_at;
    }
    
    public Date getUpdatedAt() {
        return updated_at;
    }
    
    /**
     * Replaces only the raw text; profileInfo, weiboStatus, typeMark and hasObject keep their
     * parsed values.
     */
    public void setObject(String objectStr) {
        this.object = objectStr;
    }
    
    /**
     * Returns the raw object text, which is kept even for unknown types where hasObject is false.
     */
    public String getObjectStr() {
        return object;
    }
    
    public void setProfileInfo(ProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }
    
    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }
    
    public void setWeiboStatus(WeiboStatus weiboStatus) {
        this.weiboStatus = weiboStatus;
    }
    
    public WeiboStatus getWeiboStatus() {
        return weiboStatus;
    }
    
    /**
     * Also false when object text exists but type is outside 0, 1, 2 and 4.
     */
    public boolean hasObject() {
        return hasObject;
    }
    
    /**
     * Can be null, so a switch on the result needs a null check first.
     */
    public AnyBarcodeTypeMark getTypeMark() {
        return typeMark;
    }
    
}
