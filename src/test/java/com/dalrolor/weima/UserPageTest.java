/*
 * Checks user pages reached from a hot status, from an @ mention and from user search. It covers
 * counts, follow and unfollow, follower and following lists paged by cursor, and errors for
 * unknown users. openHotStatus makes a code for a new status and opens it from the popular screen
 * as page_viewer, and the page tests start from that status. Follow state is checked on screen and
 * also through the server's followers_count. Search tests go through openSearch, which signs in as
 * search_viewer and opens the search row in settings.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** 用户页与搜索用户 */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** 别的用户发一条微博并为它生成二维码（好上热门），登录后从热门打开它 */
	private void openHotStatus(String account, String text) throws Exception {
		// Making a code for the status is what puts it on the popular grid, and the test expects
		// it at item 0.
		app.code(account, 1, app.call(account, "/2/statuses/update.json", "status", text), "weibo", "");
		app.openPopular("page_viewer");
		app.clickItem(R.id.gridview, 0);
		app.waitForText(R.id.txt_weibo, text);
	}

	/** 点微博正文里的第一个 @ 链接 */
	private Activity clickMention() {
		// Takes the first URLSpan in the status text and clicks it directly, as a tap on the @
		// link would; follow() then gives the activity reached. With no link in the text, indexing
		// the empty span array throws.
		TextView weiboTextView = (TextView) app.view(R.id.txt_weibo);
		((Spanned) weiboTextView.getText()).getSpans(0, weiboTextView.length(), URLSpan.class)[0].onClick(weiboTextView);
		return app.follow();
	}

	private int followersOnServer(String account) throws Exception {
		// Asks the server as page_viewer, so the count comes from the server rather than the
		// screen.
		return new JSONObject(app.call("page_viewer", "/2/users/show.json", "screen_name", account)).getInt("followers_count");
	}

	@Test
	public void statusAuthorPageFollowsAndListsStatuses() throws Exception {
		// 别人为 page_author 生成博主二维码，扫过一次
		String author = app.call("page_author", "/2/users/show.json", "screen_name", "page_author");
		// page_maker makes a code from page_author's user JSON and page_scanner scans it once.
		// That is why the author page shows a scan count of 1 while the fan count is 0.
		app.scanAs("page_scanner", app.code("page_maker", 2, author, "profile", "").getString("content"));
		openHotStatus("page_author", "作者的微博");

		assertEquals("UserStatusActivity", name(app.click(R.id.row_feed_photo_location_glyph)));
		app.waitForText(R.id.txt_username, "page_author");
		assertEquals("1", app.text(R.id.txt_weibo_count));
		assertEquals("0", app.text(R.id.txt_fans_count));
		assertEquals("1", app.text(R.id.txt_scan_count));

		// After each click the test waits for the button to be enabled again before reading its
		// label. followers_count goes to 1 after following and back to 0 after unfollowing.
		app.click(R.id.btn_attention);
		app.waitFor(() -> app.view(R.id.btn_attention).isEnabled());
		assertEquals(app.current().getString(R.string.button_cancel_attention), app.text(R.id.btn_attention));
		assertEquals(1, followersOnServer("page_author"));
		app.click(R.id.btn_attention);
		app.waitFor(() -> app.view(R.id.btn_attention).isEnabled());
		assertEquals(app.current().getString(R.string.button_add_attention), app.text(R.id.btn_attention));
		assertEquals(0, followersOnServer("page_author"));

		// 他的微博
		assertEquals("StatusWeiboActivity", name(app.click(R.id.weibo_linearLayout)));
		app.waitFor(() -> ((ListView) app.view(R.id.status_listview)).getAdapter() != null);
		assertEquals("作者的微博", text(row(app.view(R.id.status_listview), 0), R.id.txt_weibo));
	}

	/** 关注在后台请求：服务器回答前界面照常，出错时再显示错误 */
	@Test
	public void followAsksTheServerInTheBackground() throws Exception {
		openHotStatus("page_author", "作者的微博");
		app.click(R.id.row_feed_photo_location_glyph);
		app.waitForText(R.id.txt_username, "page_author");
		// The latch holds the follow request on the server side for up to 10 seconds, so right
		// after the click no alert may exist. Counting down lets the handler throw a 503, and the
		// alert title must then be the create-friendship error.
		CountDownLatch answer = new CountDownLatch(1);
		app.server.route("/2/friendships/create.json", r -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			throw new StandInServer.ApiError(503, "{\"error\":\"busy\",\"error_code\":10001}");
		});
		app.click(R.id.btn_attention);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		answer.countDown();
		assertEquals(app.current().getString(R.string.error_create_friendship), shadowOf(app.alert()).getTitle());
	}

	/** 超过 20 人时粉丝与关注列表按游标分页 */
	@Test
	public void mentionLinkPageListsPageByCursor() throws Exception {
		app.call("page_star", "/2/users/show.json", "screen_name", "page_star");
		// 21 mutual follows make each list one longer than a page of 20. The first page shows 20
		// users plus the more row (21 rows), and the cursor fetch adds one user (22 rows) while
		// the more row stays but turns invisible.
		for (int i = 0; i < 21; i++) {
			app.call("page_fan" + i, "/2/friendships/create.json", "screen_name", "page_star");
			app.call("page_star", "/2/friendships/create.json", "screen_name", "page_fan" + i);
		}
		openHotStatus("page_author", "快看 @page_star 的主页");
		assertEquals("UserStatusActivity", name(clickMention()));
		app.waitForText(R.id.txt_username, "page_star");

		// Both lists use the same followers_ListView id, so one loop checks followers and then
		// followings.
		int[] lists = { R.id.followers_linearLayout, R.id.attentions_linearLayout };
		for (int list : lists) {
			app.click(list);
			app.waitFor(() -> ((ListView) app.view(R.id.followers_ListView)).getAdapter() != null);
			ListView listView = (ListView) app.view(R.id.followers_ListView);
			// 20 人加“更多”
			assertEquals(21, listView.getAdapter().getCount());
			View more = row(listView, 20).findViewById(R.id.btn_add_more);
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			app.waitFor(() -> more.getVisibility() == View.INVISIBLE);
			// Row 20, the last user after the second page, is page_fan0, who followed first. Two
			// backs return to page_star's page for the next list.
			assertEquals(22, listView.getAdapter().getCount());
			// 最早的一个在最后，点开是他的主页
			app.clickItem(R.id.followers_ListView, 20);
			app.waitForText(R.id.txt_username, "page_fan0");
			app.back();
			app.back();
		}
	}

	@Test
	public void unknownMentionShowsError() throws Exception {
		openHotStatus("page_author", "问一下 @page_nobody 在吗");
		clickMention();
		AlertDialog dialog = app.alert();
		assertEquals(app.current().getString(R.string.error_show_user), shadowOf(dialog).getTitle());
		// The server's error JSON is shown verbatim as the alert message, and the follow button
		// stays disabled since no user was loaded.
		assertEquals("{\"error\":\"User does not exists!\",\"error_code\":20003}", shadowOf(dialog).getMessage());
		assertFalse(app.current().findViewById(R.id.btn_attention).isEnabled());
		// 没有用户时点"微博"一行：留在这页
		app.current().findViewById(R.id.weibo_linearLayout).performClick();
		// With no user loaded, tapping the statuses row must leave the app on UserStatusActivity.
		assertEquals("UserStatusActivity", name(app.follow()));
	}

	/** 设置页"搜索用户"一行 */
	private void openSearch() {
		app.start();
		app.signIn("search_viewer");
		app.clickItem(R.id.main_gridview, 1);
		assertEquals("SearchActivity", name(app.clickRow(R.id.listview_more_use, 1)));
	}

	@Test
	public void searchSuggestsUsersAndOpensOne() throws Exception {
		// 小明 posts and 小红 follows 小明, so both accounts exist. A search for 小 then finds two users,
		// 小明 first with 1 follower.
		app.call("小明", "/2/statuses/update.json", "status", "小明的微博");
		app.call("小红", "/2/friendships/create.json", "screen_name", "小明");
		openSearch();
		app.type(R.id.et_search_content, "小");
		app.click(R.id.img_search);
		app.waitFor(() -> ((ListView) app.view(R.id.search_result_listview)).getAdapter() != null);
		ListView listView = (ListView) app.view(R.id.search_result_listview);
		assertEquals(2, listView.getAdapter().getCount());
		View row = row(listView, 0);
		assertEquals("小明", text(row, R.id.name_texview));
		assertEquals("粉丝：1", text(row, R.id.followers_textview));

		assertEquals("UserStatusActivity", name(app.clickItem(R.id.search_result_listview, 0)));
		app.waitForText(R.id.txt_username, "小明");
		assertEquals("1", app.text(R.id.txt_weibo_count));

		// 再搜没有的人：列表仍是上次的结果，点它打开那个人
		app.back();
		// A search with no match shows the not-found toast but leaves the earlier results listed,
		// so row 1 still opens 小红.
		app.type(R.id.et_search_content, "没有这个人");
		app.click(R.id.img_search);
		String notFound = app.current().getString(R.string.no_user_found);
		app.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("UserStatusActivity", name(app.clickItem(R.id.search_result_listview, 1)));
		app.waitForText(R.id.txt_username, "小红");
	}

	@Test
	public void blankOrUnmatchedSearchFindsNobody() throws Exception {
		openSearch();
		// 没有文字时没有搜索按钮
		app.type(R.id.et_search_content, "  ");
		// A query of only spaces must hide the search button; the unmatched query then gives the
		// not-found toast.
		assertEquals(View.GONE, app.view(R.id.img_search).getVisibility());
		app.type(R.id.et_search_content, "没有这个人");
		app.click(R.id.img_search);
		String notFound = app.current().getString(R.string.no_user_found);
		app.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
	}
}
