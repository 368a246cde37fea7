/*
 * Client for the app's own server. One process-wide instance also keeps the login flag and the
 * current user. Every public call goes through request(). request() builds a form query from
 * name/value pairs, puts the Weibo access token first when one is set, and sends the query in the
 * URL for GET or as the body for POST. It returns the response text, which model constructors and
 * construct* helpers then parse. A status of 400 or more becomes a WeiboException carrying the
 * error body, and I/O failures are wrapped in the same exception type.
 */
package com.dalrolor.weima.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.model.AnyBarcode;
import com.dalrolor.weima.model.AnyBarcodeComment;
import com.dalrolor.weima.model.AnyBarcodeObject;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.model.Relations;
import com.dalrolor.weima.model.ScanResult;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.model.WUserInfo;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.weibo.android.Oauth2AccessToken;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 微码服务器的客户端（单例），并保存登录状态与当前用户。
 * 请求发往 Configuration.getServer() + "/weima/..."，有微博令牌时带上 access_token；
 * 服务器回答错误时抛出 WeiboException，消息就是服务器的错误体。
 */
public class Weima {
	/** 第三方系统类型：[0] 新浪微博 */
	public static final String[] SYSTEM_TYPE = { "1" };

	/**
	 * Created lazily by the synchronized getInstance(). The test driver's restart() nulls it by
	 * reflection so that a fresh, logged-out instance is built next time.
	 */
	private static Weima instance;
	private boolean islogin = false;
	private UserInfo userInfo;

	public static synchronized Weima getInstance() {
		if (instance == null) {
			instance = new Weima();
		}
		return instance;
	}

	public boolean islogin() {
		return islogin;
	}

	public void setIslogin(boolean islogin) {
		this.islogin = islogin;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/** 登录微码（用微博令牌）：第一次登录时服务器建立微码用户 */
	public UserInfo login(Context context) throws WeiboException {
		// Only returns the parsed user. The caller has to set islogin and userInfo itself.
		return new UserInfo(request("POST", "users/login.json"));
	}

	/** 退出：清除登录状态、微博令牌与保存的令牌 */
	public void logout(Context context) {
		// Clears the in-memory state and the token held by the Weibo singleton, then removes both
		// saved token keys. commit() writes them out synchronously before returning.
		islogin = false;
		userInfo = null;
		Weibo.getInstance().setAccessToken(null);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("preferences_access_token");
		editor.remove("preferences_expires_in");
		editor.commit();
	}

	/** 扫描一个条码：记录扫描并返回条码、二维码（微码）与扫描者 */
	public ScanResult scanAnyBarCode(Context context, double longitude, double latitude, String format, String type,
			String rawContent, String contentParsed, String wtype) throws WeiboException {
		// A null argument is left out of the request entirely. Doubles go through String.valueOf,
		// so a longitude of 116.4 is sent as "116.4".
		return new ScanResult(request("POST", "scan.json", "longitude", longitude, "latitude", latitude, "format", format,
				"type", type, "content", rawContent, "content_parsed", contentParsed, "wtype", wtype));
	}

	/** 摇一摇：随机一个被扫过的条码 */
	public AnyBarcode getShakeAnybarcode(Context context) throws WeiboException {
		return new AnyBarcode(request("GET", "anybarcodes/shake.json"));
	}

	public AnyBarcode getShakeAnybarcode(Context context, long userId) throws WeiboException {
		// Same endpoint as the overload above, with an extra user_id pair.
		return new AnyBarcode(request("GET", "anybarcodes/shake.json", "user_id", userId));
	}

	/** 扫过这个条码的用户 */
	public List<AnyBarcodeRelativeUser> showAnyBarcodeScannedUsers(Context context, long anybarcodeId, int page, int count)
			throws WeiboException {
		return AnyBarcodeRelativeUser.constructAnyBarcodeRelatedUserList(request("GET", "anybarcodes/scanned_users.json",
				"id", anybarcodeId, "page", page, "count", count));
	}

	/** 赞过这个条码的用户 */
	public List<AnyBarcodeRelativeUser> showAnyBarcodeLikedUsers(Context context, long anybarcodeId, int page, int count)
			throws WeiboException {
		return AnyBarcodeRelativeUser.constructAnyBarcodeRelatedUserList(request("GET", "anybarcodes/liked_users.json",
				"id", anybarcodeId, "page", page, "count", count));
	}

	/** 赞（thumb = 1） */
	public AnyBarcodeObject thumbAnyBarcode(Context context, long anyObjectId, int thumb) throws WeiboException {
		return new AnyBarcodeObject(request("POST", "anyobjects/thumb.json", "id", anyObjectId, "thumb", thumb));
	}

	/** 条码的评论，新的在前 */
	public List<AnyBarcodeComment> showAnyBarcodeCommments(Context context, long anyObjectId, int page, int count)
			throws WeiboException {
		return AnyBarcodeComment.constructComments(request("GET", "anyobjects/comments.json", "id", anyObjectId, "page",
				page, "count", count));
	}

	/** 发表评论，返回的对象里新评论在 latest_comments 的最前 */
	public AnyBarcodeObject createAnyBarcodeCommment(Context context, long anyObjectId, String content)
			throws WeiboException {
		return new AnyBarcodeObject(request("POST", "anyobjects/comments/create.json", "id", anyObjectId, "content",
				content));
	}

	/** 生成二维码：type 1 微博，2 博主，0（tag xingfuma）空码 */
	public QRCode createQRCode(Context context, int type, String wtype, String content, String tag, String extra)
			throws WeiboException {
		return new QRCode(request("POST", "barcodes/create.json", "type", type, "wtype", wtype, "content", content, "tag",
				tag, "extra", extra));
	}

	/** 把已有的二维码（地址 url）改绑到新的内容 */
	public QRCode modifyQRCode(Context context, String url, int type, String wtype, String content, String tag,
			String extra) throws WeiboException {
		return new QRCode(request("POST", "barcodes/modify.json", "url", url, "type", type, "wtype", wtype, "content",
				content, "tag", tag, "extra", extra));
	}

	/** 删除二维码 */
	public boolean clearBarcode(Context context, long qrcodeId) throws WeiboException {
		String result = request("POST", "barcodes/destroy.json", "id", qrcodeId);
		try {
			// The reply must be a JSON object with a boolean "result". If parsing fails, the raw
			// reply is appended to the message of the rethrown WeiboException.
			return new JSONObject(result).getBoolean("result");
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ":" + result, e);
		}
	}

	/** 用户为这条微博生成的二维码，没有时为 null */
	public List<QRCode> getQRCodeListStatisticsByWeibo(Context context, long userId, String wid, String wtype)
			throws WeiboException {
		return QRCode.constructQRCodes(request("GET", "barcodes/statistics.json", "user_id", userId, "wid", wid, "wtype",
				wtype));
	}

	/** 用户生成了二维码的微博（带二维码） */
	public List<WeiboStatus> getQRCodeList(Context context, int page, int count, long userId) throws WeiboException {
		return WeiboStatus.constructMessages(request("GET", "messages/by_user.json", "user_id", userId, "page", page,
				"count", count));
	}

	/** 用户生成了二维码的博主（带二维码） */
	public List<ProfileInfo> getQRCodeListByMe(Context context, long userId, int page, int count) throws WeiboException {
		return ProfileInfo.constructProfile(request("GET", "profiles/by_user.json", "user_id", userId, "page", page,
				"count", count));
	}

	/** 热门：带二维码的微博，按扫描数 */
	public List<WeiboStatus> getHotWeiboStatusList(Context context, int page, int count) throws WeiboException {
		return WeiboStatus.constructMessages(request("GET", "messages/hot.json", "page", page, "count", count));
	}

	/** 我收藏的微博 */
	public List<WeiboStatus> getFavoriteWeiboStatusList(Context context, int page, int count) throws WeiboException {
		return WeiboStatus.constructMessages(request("GET", "messages/favorites.json", "page", page, "count", count));
	}

	/** 收藏或取消收藏（微码微博 id） */
	public void destroyOrCreateFavorite(Context context, long weiboStatusId) throws WeiboException {
		request("POST", "messages/favorite.json", "id", weiboStatusId);
	}

	/** 是否已收藏 */
	public boolean judgeOneItemFavorite(Context context, long weiboStatusId) throws WeiboException {
		List<Relations> relations = Relations.constructRelations(request("GET", "messages/relations.json", "id",
				weiboStatusId));
		// Returns false when the parsed list is null; otherwise the answer is the watched flag of
		// the first relation.
		return relations != null && relations.get(0).isWatched();
	}

	/** 微码微博 */
	public WeiboStatus getWeiboStatus(Context context, long weiboStatusId) throws WeiboException {
		return new WeiboStatus(request("GET", "messages/show.json", "id", weiboStatusId));
	}

	/** 博主在微码的信息（被扫描数等） */
	public WUserInfo getWUserInfo(Context context, String wid, String wtype) throws WeiboException {
		return new WUserInfo(request("GET", "profiles/show.json", "wid", wid, "wtype", wtype));
	}

	/** 发送请求（参数成对：名，值），返回回答的正文 */
	private String request(String method, String path, Object... params) throws WeiboException {
		try {
			StringBuilder query = new StringBuilder();
			Oauth2AccessToken token = Weibo.getInstance().getAccessToken();
			// The token goes in first, so every later pair needs a leading "&".
			if (token != null) {
				query.append("access_token=").append(URLEncoder.encode(token.getToken(), "UTF-8"));
			}
			// Arguments are read as name, value, name, value; an odd trailing name is ignored.
			// Pairs with a null value are skipped, so ("id", 5L, "page", null) with token T gives
			// "access_token=T&id=5". Values are URL-encoded as UTF-8, but names are not.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					// The separator is added only when something is already in the query, which
					// covers the case of having no token.
					query.append(query.length() > 0 ? "&" : "").append(params[i]).append('=')
							.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
				}
			}
			String url = Configuration.getServer() + "/weima/" + path;
			// A GET with no token and no values gets no "?".
			if ("GET".equals(method) && query.length() > 0) {
				url += "?" + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// For POST the query becomes the form-encoded body, even when it is empty.
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Error statuses must be read from the error stream, because getInputStream throws for
			// them. The body is read fully before disconnect().
			String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			conn.disconnect();
			if (status >= 400) {
				// The server's error text becomes the exception message.
				throw new WeiboException(body);
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getErrorStream can return null when the reply has no body. The exception message is then
		// empty.
		if (in == null) {// 错误回答没有正文
			return "";
		}
		byte[] buf = new byte[4096];
		// Reads until read() returns 0 or -1, then decodes the collected bytes as UTF-8.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
