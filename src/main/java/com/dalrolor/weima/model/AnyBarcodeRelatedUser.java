/*
 * Models a user linked to a barcode, built either from a UserInfo or from a JSON object or its
 * text, and read back only through getters. JSON input must carry all twelve profile keys. The
 * logins array is optional, and only its first entry becomes a LoginsExternal. The two static
 * builders turn a JSON array, or the text of an object holding a users array, into a list of these
 * users.
 */
package com.dalrolor.weima.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnyBarcodeRelatedUser implements Serializable {

	private static final long serialVersionUID = 5924500453248956489L;
	private long id;
	private String name;

	private String avatar_url;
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
	private LoginsExternal loginsExternal;

	public AnyBarcodeRelatedUser() {

	}
	
	/**
	 * Copies the profile fields one by one. loginsExternal is built from this user's id and the
	 * nested user's id only when getUser returns non-null, and logins stays null on this path.
	 */
	public AnyBarcodeRelatedUser(UserInfo userInfo) {
		this.id = userInfo.getId();
		this.name = userInfo.getName();
		this.avatar_url = userInfo.getAvatar_url();
		this.description = userInfo.getDescription();
		this.type = userInfo.getType();
		this.num_barcodes = userInfo.getNum_barcodes();
		this.num_watch = userInfo.getNum_watch();
		this.num_scan = userInfo.getNum_scan();
		this.num_scanned = userInfo.getNum_scanned();
		this.last_login_at = userInfo.getLast_login_at();
		this.created_at = userInfo.getCreated_at();
		this.updated_at = userInfo.getUpdated_at();
		if (userInfo.getUser() != null) {
			loginsExternal = new LoginsExternal(id, userInfo.getUser().getId());
		}
	}

	public AnyBarcodeRelatedUser(JSONObject json) throws WeiboException,
			JSONException {
		init(json);
	}

	public AnyBarcodeRelatedUser(String str) throws WeiboException {
		try {
			JSONObject json = new JSONObject(str);
			init(json);
		} catch (JSONException je) {
			throw new WeiboException(je.getMessage() + ":" + str, je);
		}
	}

	/**
	 * The twelve profile keys are required: a missing key makes its getter throw JSONException,
	 * which the String constructor turns into WeiboException.
	 */
	private void init(JSONObject json) throws JSONException, WeiboException {
		this.id = json.getLong("id");
		this.name = json.getString("name");
		this.avatar_url = json.getString("avatar_url");
		this.description = json.getString("description");
		this.type = json.getInt("type");
		this.num_barcodes = json.getLong("num_barcodes");
		this.num_watch = json.getLong("num_watch");
		this.num_scan = json.getLong("num_scan");
		this.num_scanned = json.getLong("num_scanned");
		this.last_login_at = json.getString("last_login_at");
		this.created_at = json.getString("created_at");
		this.updated_at = json.getString("updated_at");
		// Only element 0 is kept, so for a logins array of three entries the second and third are
		// ignored. An empty array leaves loginsExternal null.
		if (json.has("logins") && !json.isNull("logins")) {
			logins = json.getString("logins");
			JSONArray jsonArray = new JSONArray(logins);
			if (jsonArray != null && jsonArray.length() > 0) {
				loginsExternal = new LoginsExternal(jsonArray.getJSONObject(0));
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, when the array has no elements, so callers must check for
	 * null. Any element that fails to parse aborts the whole list, and JSONException is wrapped in
	 * WeiboException.
	 */
	public static List<AnyBarcodeRelatedUser> constructAnyBarcodeRelatedUserList (JSONArray jsonArray) throws WeiboException {
		try {
			int size = jsonArray.length();
			List<AnyBarcodeRelatedUser> anyBarcodeRelatedUserList = null;
			if(size > 0) {
				anyBarcodeRelatedUserList = new ArrayList<AnyBarcodeRelatedUser>(size);
				for (int i = 0; i < size; i++) {
					anyBarcodeRelatedUserList.add(new AnyBarcodeRelatedUser(jsonArray.getJSONObject(i)));
				}
			}
			return anyBarcodeRelatedUserList;
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (WeiboException te) {
			throw te;
		}
	}

	/**
	 * Reads the users key of the top-level object as text and parses it as an array, so input like
	 * {"users":[]} returns null. A missing users key raises JSONException, which is wrapped in
	 * WeiboException.
	 */
	public static List<AnyBarcodeRelatedUser> constructAnyBarcodeRelatedUserList(
			String jsondata) throws WeiboException {
		try {
			String jsonSubStr = new JSONObject(jsondata).getString("users");
			
			JSONArray jsonArray = new JSONArray(jsonSubStr);
			int size = jsonArray.length();
			List<AnyBarcodeRelatedUser> anyBarcodeRelatedUserList = null;
			if(size > 0){
				anyBarcodeRelatedUserList = new ArrayList<AnyBarcodeRelatedUser>(size);
				for(int i = 0; i < size; i++){
					anyBarcodeRelatedUserList.add(new AnyBarcodeRelatedUser(jsonArray.getJSONObject(i)));
				}
			}
			return anyBarcodeRelatedUserList;
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (WeiboException te) {
			throw te;
		}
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

	public LoginsExternal getLoginsExternal() {
		return loginsExternal;
	}
}
