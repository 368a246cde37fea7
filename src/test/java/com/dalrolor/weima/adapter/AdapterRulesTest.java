/*
 * Checks list adapters against row reuse. recycled(...) renders item 0, then passes that same view
 * as convertView for item 1, so any field item 1 lacks must be cleared rather than kept from item
 * 0. Cases cover followers without a status, drafts without a fail reason, status rows with empty
 * texts and profiles without codes. Other cases check the avatar placeholder, avatar loading and
 * the share text built for a status code. Adapters are built directly on a bare Robolectric
 * activity, with no server.
 */
package com.dalrolor.weima.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 列表行复用时的规则：新的一项缺少的内容不能沿用上一项的（微博、粉丝、草稿、我的微码）；分享微码的文字 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

	/**
	 * A plain Activity set up by Robolectric gives the adapters their context and records the
	 * intent started in the share test.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** 先显示第 0 项，再把同一行复用给第 1 项 */
	private View recycled(BaseAdapter adapter) {
		// Item 0 must be rendered first so the reused view still holds its content when item 1 is
		// bound.
		return adapter.getView(1, adapter.getView(0, null, null), null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 微博 JSON：text，作者（无头像地址），可带原微博 */
	private static JSONObject status(String text, JSONObject retweeted) throws Exception {
		// Passing null for retweeted leaves retweeted_status out, since JSONObject.put removes a
		// key whose value is null; the author has no profile_image_url.
		return new JSONObject().put("id", 1).put("text", text).put("retweeted_status", retweeted)
				.put("user", new JSONObject().put("id", 7).put("screen_name", "作者"));
	}

	@Test
	public void followerWithoutStatusShowsNone() throws Exception {
		// 甲 has a status and 乙 none, so the row reused for 乙 must show an empty status line.
		User first = new User(new JSONObject().put("id", 1).put("screen_name", "甲")
				.put("status", new JSONObject().put("text", "甲的微博")).toString());
		User second = new User(new JSONObject().put("id", 2).put("screen_name", "乙").toString());
		View row = recycled(new FollowersAdapter(activity, Arrays.asList(first, second), null));
		assertEquals("", text(row, R.id.status_content_textview));
	}

	@Test
	public void draftWithoutFailReasonShowsNone() {
		// Only the first draft has failReason, so the row reused for the second must show an empty
		// error line.
		Intent failed = new Intent().putExtra("statusContent", "第一条").putExtra("failReason", "网络超时")
				.putExtra("createTime", new java.util.Date());
		Intent other = new Intent().putExtra("statusContent", "第二条").putExtra("createTime", new java.util.Date());
		View row = recycled(new DraftBoxAdapter(activity, Arrays.asList(failed, other)));
		assertEquals("", text(row, R.id.status_error_textview));
	}

	@Test
	public void weiboStatusWithEmptyTextsHidesThem() throws Exception {
		List<WeiboStatus> list = new ArrayList<WeiboStatus>();
		// The first entry has text and a retweet with text, the second empty text and an empty
		// retweet; each is stored as the content string of a WeiboStatus record.
		for (JSONObject s : new JSONObject[] { status("我的微博", status("原微博", null)), status("", status("", null)) }) {
			list.add(new WeiboStatus(new JSONObject().put("id", 1).put("wid", 1).put("content", s.toString())));
		}
		View row = recycled(new WeiboStatusAdapter(activity, list, false));
		assertEquals(View.GONE, row.findViewById(R.id.txt_weibo).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.txt_reposts_weibo).getVisibility());
	}

	@Test
	public void statusAuthorWithoutAvatarShowsPlaceholder() throws Exception {
		Status status = new Status(status("微博", null).toString());
		View row = new StatusAdapter(activity, Arrays.asList(status), false).getView(0, null, null);
		// With no avatar URL, the avatar must come from the profile_anonymous_user resource.
		assertEquals(R.drawable.profile_anonymous_user,
				shadowOf(((ImageView) row.findViewById(R.id.row_feed_photo_location_glyph)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void profileWithoutCodesShowsNoneOfAnother() throws Exception {
		// The Weima singleton's user info is set before building the adapter and cleared to null
		// afterwards, since the singleton lives beyond this test.
		Weima.getInstance().setUserInfo(new UserInfo(10, "me", "", 0, 0));
		JSONObject code = new JSONObject().put("id", 5).put("content", "http://weima/q/1").put("tag", "名片");
		ProfileInfo withCodes = new ProfileInfo(new JSONObject().put("id", 1).put("wid", 10)
				.put("barcodes", new org.json.JSONArray().put(code)));
		ProfileInfo withoutCodes = new ProfileInfo(new JSONObject().put("id", 2).put("wid", 11));
		View row = recycled(new ProfileQRcodeAdapter(activity, new ArrayList<ProfileInfo>(Arrays.asList(withCodes, withoutCodes))));
		// The profile without barcodes must leave the inner code list with no adapter, not the
		// first profile's.
		assertNull(((ListView) row.findViewById(R.id.qrcode_item_listview)).getAdapter());
		Weima.getInstance().setUserInfo(null);
	}

	@Test
	public void searchedUserWithAvatarLoadsIt() throws Exception {
		User user = new User(new JSONObject().put("id", 1).put("screen_name", "甲")
				.put("profile_image_url", "http://127.0.0.1:1/avatar.png").toString());
		// Only checks that, once getView returns, the avatar no longer comes from the anonymous
		// resource, which shows loading of the URL has begun.
		View row = new SearchUserAdapter(activity, Arrays.asList(user), new ListView(activity)).getView(0, null, null);
		// 开始加载：不再是固定的匿名头像
		assertNotEquals(R.drawable.profile_anonymous_user,
				shadowOf(((ImageView) row.findViewById(R.id.profile_imageview)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareBlankStatusCodeWithoutUserNamesTheBlogger() throws Exception {
		// With empty status text and a screen name, the share text names the blogger: @博主, the
		// code's tag in corner brackets, then its content URL.
		QRCode code = new QRCode(new JSONObject().put("id", 5).put("content", "http://weima/q/1").put("tag", "海报"));
		ScanInfoQRcodeAdapter adapter = new ScanInfoQRcodeAdapter(activity, Arrays.asList(code), 0);
		adapter.setStatusTextAndScreenName("", "博主");
		adapter.getView(0, null, null).findViewById(R.id.img_scan_send_status).performClick();
		// The share button starts an intent that wraps the share intent under EXTRA_INTENT, so the
		// text is read from that inner intent.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("@博主 的「海报」微码：http://weima/q/1", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
