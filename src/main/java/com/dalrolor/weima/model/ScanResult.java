/*
 * Parses a scan lookup response into optional parts: the scanning user, a QR code, a general
 * barcode, related users and a sharing URL. Both parsing constructors pass the JSON object to
 * init, which fills a part only when its key is present and non-null, so a missing part stays
 * null. Nested user, barcode and anybarcode values are read as strings and reparsed by the
 * UserInfo, QRCode and AnyBarcode string constructors. The no-argument constructor leaves every
 * part null and isQRCode false, to be filled through the setters.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * 扫描关联结果
 * </p>
 * 
 * <br/>
 * <br/>
 * 
 */

public class ScanResult implements Serializable {

    private static final long serialVersionUID = 845856921435372899L;

    /**
     * Raw JSON text of the user part, kept alongside the UserInfo parsed from it.
     */
    private String userString;
    // 用户
    private UserInfo userInfo;

    private String barcodeString;
    // 二维码
    private QRCode qrcode;
    /**
     * Set by init to true exactly when a non-null barcode key was found; setQrcode does not change
     * it.
     */
    private boolean isQRcode;

    private String anybarcodeString;
    // 条码
    private AnyBarcode anyBarcode;

    private List<RelatedUsers> userList;  // 关联用户列表
    private String url_for_sharing;

    public ScanResult() {
        
    }

    /**
     * A parse failure surfaces as a WeiboException whose message ends with the offending input
     * text.
     */
    public ScanResult(String jsonString) throws WeiboException {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage() + ":" + jsonString, e);
        }
    }

    /**
     * Unlike the string constructor, this one lets a JSONException reach the caller unwrapped.
     */
    public ScanResult(JSONObject json) throws WeiboException, JSONException {
        init(json);
    }

    private void init(JSONObject json) throws JSONException, WeiboException {
        // The has and isNull pair lets a key that is absent or explicitly null be skipped without
        // a JSONException.
        if (json.has("user") && !json.isNull("user")) {
            this.userString = json.getString("user");
            this.userInfo = new UserInfo(userString);
        }
        if (json.has("barcode") && !json.isNull("barcode")) {
            this.barcodeString = json.getString("barcode");
            this.qrcode = new QRCode(barcodeString);
            this.isQRcode = true;
        } else {
            this.isQRcode = false;
        }
        if (json.has("anybarcode") && !json.isNull("anybarcode")) {
            this.anybarcodeString = json.getString("anybarcode");
            this.anyBarcode = new AnyBarcode(this.anybarcodeString);
        }
        if (json.has("related_users") && !json.isNull("related_users")) {
            // The array is taken as text and reparsed with JSONArray before RelatedUsers converts
            // it.
            String jsonStr = json.getString("related_users");
            JSONArray jsonArray = new JSONArray(jsonStr);
            this.userList = RelatedUsers.constructRelatedUsers(jsonArray);
        }
        if (json.has("url_for_sharing") && !json.isNull("url_for_sharing")) {
            this.url_for_sharing = json.getString("url_for_sharing");
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo user) {
        this.userInfo = user;
    }

    public QRCode getQrcode() {
        return qrcode;
    }

    public void setQrcode(QRCode qrcode) {
        this.qrcode = qrcode;
    }

    public AnyBarcode getAnyBarcode() {
        return anyBarcode;
    }

    public void setAnyBarcode(AnyBarcode anyBarcode) {
        this.anyBarcode = anyBarcode;
    }

    public List<RelatedUsers> getRelatedUsers() {
        return userList;
    }

    public String getUrlForSharing() {
        return url_for_sharing;
    }

    public boolean isQRCode() {
        return isQRcode;
    }
}
