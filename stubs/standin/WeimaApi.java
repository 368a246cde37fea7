package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * 替身：微码服务器的接口（/weima/...），注册在 StandInServer 上。
 * 在内存中保存微码用户、微博与博主对象、二维码、扫过的条码及其赞与评论；开始时为空。
 * 微码用户的 id 就是新浪 uid，名字是 screen_name（资料取自 server.users，令牌取自 server.tokens）。
 * 二维码的内容是本服务器真实提供的地址 /q/{guid}。
 * 错误体 {"error_code":"100x","error":"…"}（与 encode_create_error_code_* 一致）：1001 缺少参数，
 * 1002 参数不正确（类型、内容不对，或自己已为同一对象生成过同一用途的二维码），1003 不存在，
 * 1004 不是自己的二维码，1005 未登录。
 */
class WeimaApi {
	/** 空码（批量生成、之后可改绑）的 tag */
	private static final String XINGFUMA_TAG = "xingfuma";

	/** 微码用户 */
	private static class WUser {
		long id;
		String name = "";
		String description = "";
		String avatarUrl = "";
		long numScan;
		String lastLoginAt = "";
		String createdAt;
		String updatedAt;
		/** 收藏的微博，新的在前 */
		List<WObject> watch = new ArrayList<WObject>();
	}

	/** 扫描计数：二维码与它的对象各记一份 */
	private static class Scans {
		long numScanned;
		long numScannedByApp;
		String lastScannedAt = "";

		void count(String time, boolean byApp) {
			numScanned++;
			lastScannedAt = time;
			if (byApp) {
				numScannedByApp++;
			}
		}

		void putTo(JSONObject json) throws JSONException {
			json.put("num_scanned", numScanned);
			json.put("num_scanned_by_app", numScannedByApp);
			json.put("last_scanned_at", lastScannedAt);
		}
	}

	/** 微博（kind 1）或博主（kind 2）对象 */
	private static class WObject extends Scans {
		long id;
		int kind;
		long wid;
		int wtype;
		String authorWid = "";
		/** 新浪微博或用户的 JSON */
		String content;
		String createdAt;
		String updatedAt;
	}

	/** 二维码：type 1 微博，2 博主，0 空码 */
	private static class Code extends Scans {
		long id;
		String guid;
		String content;
		String tag;
		String extra;
		int type;
		WObject object;
		long userId;
		String createdAt;
		String updatedAt;
		boolean deleted;
	}

	/** 扫过的任一条码（按内容）与它的对象（赞、评论） */
	private static class Any {
		long id;
		long objectId;
		String format;
		String type;
		String content;
		long numScanned;
		String createdAt;
		/** 扫过的登录用户，最近的在前 */
		List<Long> scanners = new ArrayList<Long>();
		/** 赞过的用户，最近的在前 */
		List<Long> thumbers = new ArrayList<Long>();
		/** 评论，新的在前 */
		List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	private final StandInServer server;
	private long lastId = 0;
	private final Map<Long, WUser> wusers = new HashMap<Long, WUser>();
	/** 未登录的扫描者 */
	private final WUser guest = new WUser();
	private final List<WObject> objects = new ArrayList<WObject>();
	private final List<Code> codes = new ArrayList<Code>();
	private final Map<String, Code> codesByContent = new HashMap<String, Code>();
	private final Map<String, Any> anysByContent = new LinkedHashMap<String, Any>();
	private final Random random = new Random();

	private WeimaApi(StandInServer server) {
		this.server = server;
		guest.createdAt = guest.updatedAt = now();
	}

	static void register(StandInServer server) {
		WeimaApi api = new WeimaApi(server);
		server.route("/weima/users/login.json", api::login);
		server.route("/weima/scan.json", api::scan);
		server.route("/weima/anybarcodes/shake.json", api::shake);
		server.route("/weima/anybarcodes/scanned_users.json", api::scannedUsers);
		server.route("/weima/anybarcodes/liked_users.json", api::likedUsers);
		server.route("/weima/anyobjects/thumb.json", api::thumb);
		server.route("/weima/anyobjects/comments.json", api::comments);
		server.route("/weima/anyobjects/comments/create.json", api::createComment);
		server.route("/weima/barcodes/create.json", api::createCode);
		server.route("/weima/barcodes/modify.json", api::modifyCode);
		server.route("/weima/barcodes/destroy.json", api::destroyCode);
		server.route("/weima/barcodes/statistics.json", api::statistics);
		server.route("/weima/messages/by_user.json", api::messagesByUser);
		server.route("/weima/profiles/by_user.json", api::profilesByUser);
		server.route("/weima/messages/hot.json", api::hot);
		server.route("/weima/messages/favorites.json", api::favorites);
		server.route("/weima/messages/favorite.json", api::favorite);
		server.route("/weima/messages/relations.json", api::relations);
		server.route("/weima/messages/show.json", api::show);
		server.route("/weima/profiles/show.json", api::profileShow);
	}

	// ---------- 接口 ----------

	/** 用微博令牌登录；第一次登录时建立微码用户 */
	private Object login(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		user.lastLoginAt = user.updatedAt = now();
		return userJson(user);
	}

	/** 扫描：记录条码、计数（条码、二维码、扫描者）并记下扫描者 */
	private Object scan(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		String content = r.param("content");
		if (content == null || content.length() == 0) {
			throw error(400, "1001", "content is required");
		}
		WUser user = optionalUser(r);
		Any any = anysByContent.get(content);
		if (any == null) {
			any = new Any();
			any.id = nextId();
			any.objectId = nextId();
			any.format = r.param("format");
			any.type = r.param("type");
			any.content = content;
			any.createdAt = now();
			anysByContent.put(content, any);
			final Any shared = any;
			server.route("/a/" + any.id, request -> anyJson(shared));
		}
		any.numScanned++;
		Code code = liveCode(content);
		if (code != null) {
			countScan(code, true);
		}
		WUser scanner = user != null ? user : guest;
		scanner.numScan++;
		if (user != null) {
			any.scanners.remove(user.id);
			any.scanners.add(0, user.id);
		}
		JSONObject result = new JSONObject();
		result.put("user", userJson(scanner));
		result.put("anybarcode", anyJson(any));
		if (code != null) {
			result.put("barcode", codeJson(code));
		}
		result.put("url_for_sharing", server.url() + "/a/" + any.id);
		return result;
	}

	/** 摇一摇：随机一个被扫过的微码，先在该用户没扫过的里挑 */
	private Object shake(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		List<Any> scannedCodes = new ArrayList<Any>();
		List<Any> candidates = new ArrayList<Any>();
		String userId = r.param("user_id");
		for (Any any : anysByContent.values()) {
			if (liveCode(any.content) != null) {
				scannedCodes.add(any);
				if (userId == null || !any.scanners.contains(Long.valueOf(userId))) {
					candidates.add(any);
				}
			}
		}
		if (candidates.isEmpty()) {
			candidates.addAll(scannedCodes);
		}
		if (candidates.isEmpty()) {
			throw error(404, "1003", "no scanned barcode");
		}
		return anyJson(candidates.get(random.nextInt(candidates.size())));
	}

	private Object scannedUsers(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return usersJson(page(anyById(r.longParam("id", 0)).scanners, r));
	}

	private Object likedUsers(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return usersJson(page(anyById(r.longParam("id", 0)).thumbers, r));
	}

	/** 赞：每个用户一次 */
	private Object thumb(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		Any any = anyByObjectId(r.longParam("id", 0));
		if (r.intParam("thumb", 1) != 1) {
			throw error(400, "1002", "thumb must be 1");
		}
		if (!any.thumbers.contains(user.id)) {
			any.thumbers.add(0, user.id);
		}
		return anyObjectJson(any);
	}

	private Object comments(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		Any any = anyByObjectId(r.longParam("id", 0));
		return new JSONObject().put("comments", new JSONArray(page(any.comments, r)));
	}

	private Object createComment(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		Any any = anyByObjectId(r.longParam("id", 0));
		String content = r.param("content");
		if (content == null || content.trim().length() == 0) {
			throw error(400, "1001", "content is required");
		}
		JSONObject comment = new JSONObject();
		comment.put("id", nextId());
		comment.put("user_id", user.id);
		comment.put("user_name", user.name);
		comment.put("user_avatar_url", user.avatarUrl);
		comment.put("any_object_id", any.objectId);
		comment.put("content", content);
		comment.put("created_at", now());
		any.comments.add(0, comment);
		return anyObjectJson(any);
	}

	/** 生成二维码，内容是本服务器的 /q/{guid} 地址 */
	private Object createCode(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		Code code = new Code();
		bind(code, user, r);
		code.id = nextId();
		code.guid = UUID.randomUUID().toString().replace("-", "");
		code.content = server.url() + "/q/" + code.guid;
		code.createdAt = code.updatedAt;
		codes.add(code);
		codesByContent.put(code.content, code);
		server.route("/q/" + code.guid, request -> visit(code));
		return codeJson(code);
	}

	/** 把已有的二维码（空码或自己的）改绑到新内容，地址不变 */
	private Object modifyCode(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		if (r.param("url") == null) {
			throw error(400, "1001", "url is required");
		}
		Code code = liveCode(r.param("url"));
		if (code == null) {
			throw error(404, "1003", "not a Weima barcode: " + r.param("url"));
		}
		if (code.type != 0 && code.userId != user.id) {
			throw error(403, "1004", "the barcode belongs to another user");
		}
		bind(code, user, r);
		return codeJson(code);
	}

	private Object destroyCode(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		Code code = null;
		for (Code c : codes) {
			if (!c.deleted && c.id == r.longParam("id", 0)) {
				code = c;
			}
		}
		if (code == null) {
			throw error(404, "1003", "no such barcode");
		}
		if (code.userId != user.id) {
			throw error(403, "1004", "the barcode belongs to another user");
		}
		code.deleted = true;
		return new JSONObject().put("result", true);
	}

	/** 用户为一条微博（wid）生成的二维码 */
	private Object statistics(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long userId = r.longParam("user_id", 0);
		long wid = r.longParam("wid", 0);
		JSONArray barcodes = new JSONArray();
		for (Code code : codes) {
			if (!code.deleted && code.userId == userId && code.type == 1 && code.object.wid == wid) {
				barcodes.put(codeJson(code));
			}
		}
		return new JSONObject().put("barcodes", barcodes);
	}

	private Object messagesByUser(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return new JSONObject().put("messages", objectsByUser(1, r));
	}

	private Object profilesByUser(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return new JSONObject().put("profiles", objectsByUser(2, r));
	}

	/** 热门：带二维码的微博，扫描多的在前 */
	private Object hot(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser viewer = optionalUser(r);
		List<WObject> list = new ArrayList<WObject>();
		for (int i = objects.size() - 1; i >= 0; i--) {
			WObject object = objects.get(i);
			if (object.kind == 1 && !codesOf(object, null).isEmpty()) {
				list.add(object);
			}
		}
		Collections.sort(list, new Comparator<WObject>() {
			@Override
			public int compare(WObject a, WObject b) {
				return Long.compare(b.numScanned, a.numScanned);
			}
		});
		JSONArray messages = new JSONArray();
		for (WObject object : page(list, r)) {
			messages.put(objectJson(object, null, viewer));
		}
		return new JSONObject().put("messages", messages);
	}

	private Object favorites(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		JSONArray messages = new JSONArray();
		for (WObject object : page(user.watch, r)) {
			messages.put(objectJson(object, null, user));
		}
		return new JSONObject().put("messages", messages);
	}

	/** 收藏或取消收藏一条微码微博 */
	private Object favorite(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		WUser user = requireUser(r);
		WObject object = status(r.longParam("id", 0));
		if (!user.watch.remove(object)) {
			user.watch.add(0, object);
		}
		return relationsJson(object, user);
	}

	private Object relations(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return relationsJson(status(r.longParam("id", 0)), optionalUser(r));
	}

	private Object show(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		return objectJson(status(r.longParam("id", 0)), null, optionalUser(r));
	}

	/** 博主在微码的信息；还没有时由新浪用户建立 */
	private Object profileShow(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long wid = r.longParam("wid", 0);
		WObject object = findObject(2, wid);
		if (object == null) {
			JSONObject sina = server.users.get(wid);
			if (sina == null) {
				throw error(404, "1003", "no such user: " + wid);
			}
			object = upsertObject(2, wid, sina.toString(), r.intParam("wtype", 1), "");
		}
		return objectJson(object, null, null);
	}

	/** 在浏览器等处打开二维码地址：计一次（不是本应用的）扫描，回答二维码 */
	private Object visit(Code code) throws StandInServer.ApiError, JSONException {
		if (code.deleted) {
			throw error(404, "1003", "the barcode was deleted");
		}
		countScan(code, false);
		return codeJson(code);
	}

	// ---------- 数据 ----------

	private long nextId() {
		return ++lastId;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static StandInServer.ApiError error(int status, String code, String message) {
		return new StandInServer.ApiError(status, "{\"error_code\":\"" + code + "\",\"error\":" + JSONObject.quote(message) + "}");
	}

	/** 令牌对应的微码用户，第一次时由新浪用户建立；没有有效令牌时为 null */
	private WUser optionalUser(StandInServer.Request r) {
		Long uid = r.uid();
		if (uid == null || !server.users.containsKey(uid)) {
			return null;
		}
		WUser user = wusers.get(uid);
		if (user == null) {
			JSONObject sina = server.users.get(uid);
			user = new WUser();
			user.id = uid;
			user.name = sina.optString("screen_name");
			user.description = sina.optString("description");
			user.avatarUrl = sina.optString("profile_image_url");
			user.createdAt = user.updatedAt = now();
			wusers.put(uid, user);
		}
		return user;
	}

	private WUser requireUser(StandInServer.Request r) throws StandInServer.ApiError {
		WUser user = optionalUser(r);
		if (user == null) {
			throw error(401, "1005", "login required");
		}
		return user;
	}

	/** 按请求的 type、content、tag、extra、wtype 绑定二维码的对象 */
	private void bind(Code code, WUser user, StandInServer.Request r) throws StandInServer.ApiError {
		if (r.param("type") == null || (!"0".equals(r.param("type")) && r.param("content") == null)) {
			throw error(400, "1001", "type and content are required");
		}
		int type = r.intParam("type", -1);
		String tag = r.param("tag");
		WObject object = null;
		if (type == 1 || type == 2) {
			long wid;
			String author = "";
			try {
				JSONObject json = new JSONObject(r.param("content"));
				wid = json.getLong("id");
				if (type == 1 && json.optJSONObject("user") != null) {
					author = String.valueOf(json.getJSONObject("user").getLong("id"));
				}
			} catch (Exception e) {
				throw error(400, "1002", "content must be a Sina " + (type == 1 ? "status" : "user") + ": " + e.getMessage());
			}
			object = upsertObject(type, wid, r.param("content"), r.intParam("wtype", 1), author);
			for (Code c : codes) {
				if (c != code && !c.deleted && c.userId == user.id && c.object == object && c.tag != null && c.tag.equals(tag)) {
					throw error(400, "1002", "you already made a barcode with this tag for it: " + tag);
				}
			}
		} else if (type != 0 || !XINGFUMA_TAG.equals(tag)) {
			throw error(400, "1002", "type must be 1, 2, or 0 with tag xingfuma");
		}
		code.type = type;
		code.tag = tag;
		code.extra = r.param("extra") == null ? "" : r.param("extra");
		code.object = object;
		code.userId = user.id;
		code.updatedAt = now();
	}

	private WObject findObject(int kind, long wid) {
		for (WObject object : objects) {
			if (object.kind == kind && object.wid == wid) {
				return object;
			}
		}
		return null;
	}

	private WObject upsertObject(int kind, long wid, String content, int wtype, String author) {
		WObject object = findObject(kind, wid);
		if (object == null) {
			object = new WObject();
			object.id = nextId();
			object.kind = kind;
			object.wid = wid;
			object.createdAt = now();
			objects.add(object);
		}
		object.wtype = wtype;
		object.authorWid = author;
		object.content = content;
		object.updatedAt = now();
		return object;
	}

	private Code liveCode(String content) {
		Code code = content == null ? null : codesByContent.get(content);
		return code == null || code.deleted ? null : code;
	}

	private void countScan(Code code, boolean byApp) {
		String time = now();
		code.count(time, byApp);
		if (code.object != null) {
			code.object.count(time, byApp);
		}
	}

	/** 对象的未删除二维码（userId 为 null 时不论谁生成的），先生成的在前 */
	private List<Code> codesOf(WObject object, Long userId) {
		List<Code> list = new ArrayList<Code>();
		for (Code code : codes) {
			if (!code.deleted && code.object == object && (userId == null || code.userId == userId)) {
				list.add(code);
			}
		}
		return list;
	}

	/** 用户生成了二维码的微博或博主，最近生成的在前，各带用户的二维码 */
	private JSONArray objectsByUser(int kind, StandInServer.Request r) throws JSONException {
		long userId = r.longParam("user_id", 0);
		LinkedHashSet<WObject> set = new LinkedHashSet<WObject>();
		for (int i = codes.size() - 1; i >= 0; i--) {
			Code code = codes.get(i);
			if (!code.deleted && code.userId == userId && code.type == kind) {
				set.add(code.object);
			}
		}
		JSONArray array = new JSONArray();
		for (WObject object : page(new ArrayList<WObject>(set), r)) {
			array.put(objectJson(object, codesOf(object, userId), wusers.get(userId)));
		}
		return array;
	}

	private WObject status(long id) throws StandInServer.ApiError {
		for (WObject object : objects) {
			if (object.kind == 1 && object.id == id) {
				return object;
			}
		}
		throw error(404, "1003", "no such status: " + id);
	}

	private Any anyById(long id) throws StandInServer.ApiError {
		for (Any any : anysByContent.values()) {
			if (any.id == id) {
				return any;
			}
		}
		throw error(404, "1003", "no such anybarcode: " + id);
	}

	private Any anyByObjectId(long objectId) throws StandInServer.ApiError {
		for (Any any : anysByContent.values()) {
			if (any.objectId == objectId) {
				return any;
			}
		}
		throw error(404, "1003", "no such anyobject: " + objectId);
	}

	private static <T> List<T> page(List<T> list, StandInServer.Request r) {
		int count = r.intParam("count", 20);
		int from = Math.max(0, (r.intParam("page", 1) - 1) * count);
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + count));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------- 回答的 JSON（键与 model/* 读的一致） ----------

	/** UserInfo / AnyBarcodeRelativeUser */
	private JSONObject userJson(WUser user) throws JSONException {
		long numBarcodes = 0;
		long numScanned = 0;
		for (Code code : codes) {
			if (!code.deleted && code.userId == user.id) {
				numBarcodes++;
				numScanned += code.numScanned;
			}
		}
		JSONObject json = new JSONObject();
		json.put("id", user.id);
		json.put("name", user.name);
		json.put("description", user.description);
		json.put("type", 0);
		json.put("num_barcodes", numBarcodes);
		json.put("num_watch", user.watch.size());
		json.put("num_scan", user.numScan);
		json.put("num_scanned", numScanned);
		json.put("last_login_at", user.lastLoginAt);
		json.put("created_at", user.createdAt);
		json.put("updated_at", user.updatedAt);
		json.put("avatar_url", user.avatarUrl);
		return json;
	}

	private JSONObject usersJson(List<Long> ids) throws JSONException {
		JSONArray users = new JSONArray();
		for (Long id : ids) {
			users.put(userJson(wusers.get(id)));
		}
		return new JSONObject().put("users", users);
	}

	/** WeiboStatus（kind 1）/ ProfileInfo、WUserInfo（kind 2）；barcodes 为 null 时不带 */
	private JSONObject objectJson(WObject object, List<Code> barcodes, WUser viewer) throws JSONException {
		long numWatched = 0;
		for (WUser user : wusers.values()) {
			if (user.watch.contains(object)) {
				numWatched++;
			}
		}
		JSONObject json = new JSONObject();
		json.put("id", object.id);
		json.put("wid", object.wid);
		json.put("wtype", object.wtype);
		if (object.kind == 1) {
			json.put("author_wid", object.authorWid);
			json.put("num_recommended", 0);
			json.put("favorite", viewer != null && viewer.watch.contains(object));
			json.put("extra", "");
		}
		json.put("num_read", 0);
		object.putTo(json);
		json.put("num_watched", numWatched);
		json.put("created_at", object.createdAt);
		json.put("updated_at", object.updatedAt);
		json.put("content", object.content);
		if (barcodes != null) {
			JSONArray array = new JSONArray();
			for (Code code : barcodes) {
				array.put(codeJson(code));
			}
			json.put("barcodes", array);
		}
		return json;
	}

	/** QRCode：空码的 object 是 {}（QRCode 由此认出空码） */
	private JSONObject codeJson(Code code) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", code.id);
		json.put("content", code.content);
		json.put("tag", code.tag);
		json.put("guid", code.guid);
		json.put("type", code.type);
		json.put("extra", code.extra);
		json.put("user_id", code.userId);
		code.putTo(json);
		json.put("created_at", code.createdAt);
		json.put("updated_at", code.updatedAt);
		if (code.object != null) {
			json.put("object_id", String.valueOf(code.object.id));
			if (code.type == 1) {
				json.put("mblog_wid", code.object.wid);
			}
			JSONObject object = objectJson(code.object, null, null);
			if (code.type == 1) {
				// 微博对象带上本二维码的转发文本（扫码后转发时预填）
				object.put("extra", code.extra);
			}
			json.put("object", object);
		} else {
			json.put("object", new JSONObject());
		}
		return json;
	}

	/** AnyBarcode（带 object） */
	private JSONObject anyJson(Any any) throws JSONException {
		Code code = liveCode(any.content);
		JSONObject json = new JSONObject();
		json.put("id", any.id);
		json.put("format", any.format);
		json.put("type", any.type);
		json.put("content", any.content);
		json.put("content_hash", md5(any.content));
		json.put("num_scanned", any.numScanned);
		json.put("barcode_id", code == null ? 0 : code.id);
		json.put("any_object_id", any.objectId);
		json.put("created_at", any.createdAt);
		json.put("object", anyObjectJson(any));
		return json;
	}

	/** AnyBarcodeObject：vtype/vid 是条码对应的微码二维码类型与对象（没有时为 0），latest_comments 新的在前 */
	private JSONObject anyObjectJson(Any any) throws JSONException {
		Code code = liveCode(any.content);
		JSONObject json = new JSONObject();
		json.put("id", any.objectId);
		json.put("vtype", code == null ? 0 : code.type);
		json.put("vid", code == null || code.object == null ? 0 : code.object.wid);
		json.put("num_scanned", any.numScanned);
		json.put("num_thumb_up", any.thumbers.size());
		json.put("num_thumb_down", 0);
		json.put("created_at", any.createdAt);
		json.put("latest_comments", new JSONArray(any.comments.subList(0, Math.min(10, any.comments.size()))));
		return json;
	}

	private JSONObject relationsJson(WObject object, WUser user) throws JSONException {
		JSONObject relation = new JSONObject();
		relation.put("id", object.id);
		relation.put("watched", user != null && user.watch.contains(object));
		return new JSONObject().put("relations", new JSONArray().put(relation));
	}
}
