/*
 * Serves the Weibo v2 calls the app makes from in-memory data rather than from Sina's service.
 * Statuses, comments and follow sets live in this object, while users and tokens live on the
 * server. Replies hand out the same JSON objects that are stored, so counts read current.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * 替身：新浪微博 API v2 中 Weibo 调用的部分，加上 OAuth 取令牌（POST /oauth2/access_token），注册在 StandInServer 上。
 * 内存中保存微博、评论与关注关系，开始为空；用户对象在 server.users，令牌在 server.tokens。
 * 微博与评论里的 user、retweeted_status 引用同一个对象，计数总是当前的。
 */
class WeiboApi {
	private final StandInServer server;
	/** 全部微博，按 id 递增 */
	private final List<JSONObject> statuses = new ArrayList<JSONObject>();
	/** 全部评论，按 id 递增 */
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** uid → 他关注的人（按关注先后） */
	private final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
	/** 微博与评论的 id */
	private long nextId = 1;
	private long nextUid = 1000000001L;

	private WeiboApi(StandInServer server) {
		this.server = server;
	}

	static void register(StandInServer server) {
		WeiboApi api = new WeiboApi(server);
		server.route("/oauth2/access_token", api::accessToken);
		server.route("/2/statuses/home_timeline.json", api::homeTimeline);
		server.route("/2/statuses/user_timeline.json", api::userTimeline);
		server.route("/2/statuses/update.json", r -> api.newStatus(r.requireUid(), r.param("status"), null));
		server.route("/2/statuses/upload.json", api::upload);
		server.route("/2/statuses/repost.json", api::repost);
		server.route("/2/statuses/repost_timeline.json", r -> api.ofStatus(r, api.statuses, "retweeted_status", "reposts"));
		server.route("/2/comments/show.json", r -> api.ofStatus(r, api.comments, "status", "comments"));
		server.route("/2/comments/create.json", api::createComment);
		server.route("/2/users/show.json", r -> api.findUser(r, "uid", "screen_name"));
		server.route("/2/search/suggestions/users.json", api::searchUsers);
		server.route("/2/friendships/friends.json", api::friends);
		server.route("/2/friendships/followers.json", api::followers);
		server.route("/2/friendships/show.json", api::showFriendship);
		server.route("/2/friendships/create.json", r -> api.follow(r, true));
		server.route("/2/friendships/destroy.json", r -> api.follow(r, false));
	}

	/** 用账号名取令牌；账号第一次用时建立新浪用户 */
	private Object accessToken(StandInServer.Request r) throws JSONException {
		// Unlike Sina OAuth, no password is checked. Any username gets a new token, and an unknown
		// name first creates a user with a solid-colour avatar and zero counts.
		String name = r.param("username");
		JSONObject user = byName(name);
		if (user == null) {
			long uid = nextUid++;
			String avatar = server.saveFile(avatar(uid), "png");
			user = new JSONObject().put("id", uid).put("idstr", String.valueOf(uid)).put("screen_name", name).put("name", name)
					.put("location", "").put("description", "").put("profile_image_url", avatar).put("avatar_large", avatar)
					.put("gender", "n").put("followers_count", 0).put("friends_count", 0).put("statuses_count", 0)
					.put("verified", false).put("verified_type", -1).put("verified_reason", "").put("created_at", now());
			server.users.put(uid, user);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		server.tokens.put(token, user.getLong("id"));
		return new JSONObject().put("access_token", token).put("expires_in", 157679999).put("uid", user.getString("idstr"));
	}

	/** 头像：一张单色的小 PNG */
	private static byte[] avatar(long uid) {
		BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((uid % 12) / 12f, 0.5f, 0.9f);
		for (int x = 0; x < 50; x++) {
			for (int y = 0; y < 50; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** 自己与关注的人的微博 */
	private Object homeTimeline(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long uid = r.requireUid();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject status : statuses) {
			long author = status.getJSONObject("user").getLong("id");
			if (author == uid || following(uid).contains(author)) {
				list.add(status);
			}
		}
		return newestFirst("statuses", list, r);
	}

	private Object userTimeline(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		JSONObject user = findUser(r, "uid", "screen_name");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject status : statuses) {
			if (status.getJSONObject("user") == user) {
				list.add(status);
			}
		}
		return newestFirst("statuses", list, r);
	}

	/** 带图片发微博：图片存下，地址作为三种尺寸的图 */
	private Object upload(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long uid = r.requireUid();
		byte[] pic = r.files.get("pic");
		boolean jpeg = pic.length > 1 && pic[0] == (byte) 0xFF && pic[1] == (byte) 0xD8;
		// One stored file serves as all three picture sizes, whereas Sina serves scaled versions.
		return newStatus(uid, r.param("status"), server.saveFile(pic, jpeg ? "jpg" : "png"));
	}

	private JSONObject newStatus(long uid, String text, String pic) throws JSONException {
		JSONObject user = server.users.get(uid);
		long id = nextId++;
		JSONObject status = new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("created_at", now()).put("text", text)
				.put("reposts_count", 0).put("comments_count", 0).put("user", user);
		if (pic != null) {
			status.put("thumbnail_pic", pic).put("bmiddle_pic", pic).put("original_pic", pic);
		}
		statuses.add(status);
		user.put("statuses_count", user.getInt("statuses_count") + 1);
		// 用户的最新一条（只取文字，免得互相引用）
		user.put("status", new JSONObject().put("id", id).put("created_at", status.getString("created_at")).put("text", text));
		return status;
	}

	/** 转发；is_comment 大于 0 时同时评论原微博 */
	private Object repost(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long uid = r.requireUid();
		JSONObject original = findStatus(r.longParam("id", 0));
		String text = r.param("status");
		if (text == null || text.length() == 0) {
			text = "转发微博";
		}
		JSONObject repost = newStatus(uid, text, null);
		repost.put("retweeted_status", original);
		original.put("reposts_count", original.getInt("reposts_count") + 1);
		if (r.intParam("is_comment", 0) > 0) {
			addComment(uid, original, text);
		}
		return repost;
	}

	/** 一条微博的转发（all 为微博、ref 为 retweeted_status）或评论（all 为评论、ref 为 status），放在 key 下 */
	private Object ofStatus(StandInServer.Request r, List<JSONObject> all, String ref, String key) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		JSONObject status = findStatus(r.longParam("id", 0));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject item : all) {
			if (item.optJSONObject(ref) == status) {
				list.add(item);
			}
		}
		return newestFirst(key, list, r);
	}

	/** 评论；comment_ori 为 1 且是转发时，也评论原微博 */
	private Object createComment(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		long uid = r.requireUid();
		JSONObject status = findStatus(r.longParam("id", 0));
		if (r.intParam("comment_ori", 0) == 1 && status.has("retweeted_status")) {
			addComment(uid, status.getJSONObject("retweeted_status"), r.param("comment"));
		}
		return addComment(uid, status, r.param("comment"));
	}

	private JSONObject addComment(long uid, JSONObject status, String text) throws JSONException {
		long id = nextId++;
		JSONObject comment = new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("created_at", now()).put("text", text)
				.put("user", server.users.get(uid)).put("status", status);
		comments.add(comment);
		status.put("comments_count", status.getInt("comments_count") + 1);
		return comment;
	}

	/** 昵称里含 q 的用户（不分大小写）：uid、昵称与粉丝数 */
	private Object searchUsers(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		String q = r.param("q").toLowerCase(Locale.ROOT);
		int count = r.intParam("count", 10);
		JSONArray result = new JSONArray();
		for (JSONObject user : server.users.values()) {
			if (result.length() < count && user.getString("screen_name").toLowerCase(Locale.ROOT).contains(q)) {
				result.put(new JSONObject().put("uid", user.getLong("id")).put("screen_name", user.getString("screen_name"))
						.put("followers_count", user.getInt("followers_count")));
			}
		}
		return result;
	}

	/** 他关注的人，后关注的在前 */
	private Object friends(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		List<Long> uids = new ArrayList<Long>(following(findUser(r, "uid", "screen_name").getLong("id")));
		Collections.reverse(uids);
		return cursorPage(r, uids);
	}

	/** 关注他的人，后注册的在前 */
	private Object followers(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		long uid = findUser(r, "uid", "screen_name").getLong("id");
		List<Long> uids = new ArrayList<Long>();
		for (Long other : server.users.keySet()) {
			if (following(other).contains(uid)) {
				uids.add(0, other);
			}
		}
		return cursorPage(r, uids);
	}

	/** 游标分页：cursor 是起始位置，next_cursor 为 0 表示没有更多 */
	private Object cursorPage(StandInServer.Request r, List<Long> uids) throws JSONException {
		int cursor = r.intParam("cursor", 0);
		int count = r.intParam("count", 50);
		JSONArray users = new JSONArray();
		for (int i = cursor; i < uids.size() && i < cursor + count; i++) {
			users.put(server.users.get(uids.get(i)));
		}
		return new JSONObject().put("users", users).put("next_cursor", cursor + count < uids.size() ? cursor + count : 0)
				.put("previous_cursor", Math.max(cursor - count, 0)).put("total_number", uids.size());
	}

	private Object showFriendship(StandInServer.Request r) throws StandInServer.ApiError, JSONException {
		r.requireUid();
		JSONObject source = findUser(r, "source_id", "source_screen_name");
		JSONObject target = findUser(r, "target_id", "target_screen_name");
		boolean following = following(source.getLong("id")).contains(target.getLong("id"));
		boolean followedBy = following(target.getLong("id")).contains(source.getLong("id"));
		return new JSONObject()
				.put("source", new JSONObject().put("id", source.getLong("id")).put("screen_name", source.getString("screen_name"))
						.put("following", following).put("followed_by", followedBy))
				.put("target", new JSONObject().put("id", target.getLong("id")).put("screen_name", target.getString("screen_name"))
						.put("following", followedBy).put("followed_by", following));
	}

	/** 关注（create）或取消关注（destroy），回答对方用户 */
	private Object follow(StandInServer.Request r, boolean create) throws StandInServer.ApiError, JSONException {
		JSONObject me = server.users.get(r.requireUid());
		JSONObject target = findUser(r, "uid", "screen_name");
		Set<Long> set = following(me.getLong("id"));
		if (create ? set.add(target.getLong("id")) : set.remove(target.getLong("id"))) {
			int delta = create ? 1 : -1;
			me.put("friends_count", me.getInt("friends_count") + delta);
			target.put("followers_count", target.getInt("followers_count") + delta);
		}
		return target;
	}

	private Set<Long> following(long uid) {
		Set<Long> set = friends.get(uid);
		if (set == null) {
			set = new LinkedHashSet<Long>();
			friends.put(uid, set);
		}
		return set;
	}

	/** 新的在前取一页放在 key 下，带总数：max_id（含）以下，再按 page、count */
	private static JSONObject newestFirst(String key, List<JSONObject> list, StandInServer.Request r) throws JSONException {
		// Only max_id, page and count are honoured; since_id and the other filters of the real
		// timeline calls are ignored.
		long maxId = r.longParam("max_id", 0);
		int count = r.intParam("count", 20);
		int skip = (r.intParam("page", 1) - 1) * count;
		JSONArray page = new JSONArray();
		for (int i = list.size() - 1; i >= 0 && page.length() < count; i--) {
			if ((maxId == 0 || list.get(i).getLong("id") <= maxId) && skip-- <= 0) {
				page.put(list.get(i));
			}
		}
		return new JSONObject().put(key, page).put("total_number", list.size());
	}

	private JSONObject byName(String name) throws JSONException {
		for (JSONObject user : server.users.values()) {
			if (user.getString("screen_name").equals(name)) {
				return user;
			}
		}
		return null;
	}

	/** 按 uid 参数或昵称参数找用户 */
	private JSONObject findUser(StandInServer.Request r, String idKey, String nameKey) throws StandInServer.ApiError, JSONException {
		JSONObject user = r.param(idKey) != null ? server.users.get(r.longParam(idKey, 0)) : byName(r.param(nameKey));
		if (user == null) {
			throw new StandInServer.ApiError(400, "{\"error\":\"User does not exists!\",\"error_code\":20003}");
		}
		return user;
	}

	private JSONObject findStatus(long id) throws StandInServer.ApiError, JSONException {
		for (JSONObject status : statuses) {
			if (status.getLong("id") == id) {
				return status;
			}
		}
		throw new StandInServer.ApiError(400, "{\"error\":\"Weibo does not exist!\",\"error_code\":20101}");
	}

	/** 新浪格式的当前时间 */
	private static String now() {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
	}
}
