/*
 * Checks the Weibo timeline screens reached from settings. The home list mixes the viewer's own
 * statuses with those of followed accounts, the own tab holds only the viewer's, and an author
 * page lists that author's. Statuses are posted on the server before the timeline opens and appear
 * newest first. statuses(...) reads row texts and skips the trailing more row. A second test
 * covers paging by 15 and a refresh that the server answers with an error.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.dalrolor.weima.activity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** 微博动态 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** timeline_me 关注 timeline_friend，登录后从设置页"微博动态"一行打开，等第一页 */
	private ListView openTimeline() throws Exception {
		// timeline_me follows timeline_friend before opening, so the friend's statuses appear in
		// the home list while timeline_stranger's never do.
		app.call("timeline_me", "/2/friendships/create.json", "screen_name", "timeline_friend");
		ListView attention = app.openTimeline("timeline_me");
		assertEquals("TabNewsActivity", name(app.current()));
		return attention;
	}

	private void post(String account, String text) throws Exception {
		app.call(account, "/2/statuses/update.json", "status", text);
	}

	/** 列表里各条微博的文字（最后一行是"更多"） */
	private List<String> statuses(int listId) {
		ListView list = (ListView) app.view(listId);
		List<String> texts = new ArrayList<String>();
		// Stops one row short because the adapter's last row is the more button; an adapter
		// holding only that row gives an empty list.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			texts.add(text(row(list, i), R.id.txt_weibo));
		}
		return texts;
	}

	@Test
	public void friendsAndOwnStatusesAndAuthorPage() throws Exception {
		post("timeline_friend", "朋友的第一条");
		post("timeline_friend", "朋友的第二条");
		post("timeline_stranger", "没关注的人的微博");
		post("timeline_me", "我自己的微博");
		ListView attention = openTimeline();
		assertEquals("timeline_me", app.text(R.id.action_bar_textview_title));
		// Newest first: the own status was posted last, so it leads.
		assertEquals(Arrays.asList("我自己的微博", "朋友的第二条", "朋友的第一条"), statuses(R.id.status_attention_ListView));

		// "我的微博"只有自己的
		app.click(R.id.btn_own_weibo);
		// The own list is filled later, so the test waits for its adapter before reading rows.
		app.waitFor(() -> ((ListView) app.view(R.id.status_own_ListView)).getAdapter() != null);
		assertEquals(Arrays.asList("我自己的微博"), statuses(R.id.status_own_ListView));

		// 点朋友的头像：他的主页，再看他的微博
		app.click(R.id.btn_attention_weibo);
		// Row 1 is the friend's second status; tapping its avatar opens that author's page, which
		// counts 2 statuses.
		row(attention, 1).findViewById(R.id.row_feed_photo_location_glyph).performClick();
		assertEquals("UserStatusActivity", name(app.follow()));
		app.waitForText(R.id.txt_username, "timeline_friend");
		assertEquals("2", app.text(R.id.txt_weibo_count));
		assertEquals("StatusWeiboActivity", name(app.click(R.id.weibo_linearLayout)));
		app.waitFor(() -> ((ListView) app.view(R.id.status_listview)).getAdapter() != null);
		assertEquals(Arrays.asList("朋友的第二条", "朋友的第一条"), statuses(R.id.status_listview));
	}

	/** 每页 15 条，"更多"接着取更早的（不重复）；刷新出错时显示服务器的错误 */
	@Test
	public void morePagesAndRefreshError() throws Exception {
		// 17 statuses give a first page of 15, numbers 17 down to 3, leaving 2 and 1 for the next
		// page.
		for (int i = 1; i <= 17; i++) {
			post("timeline_friend", "第" + i + "条");
		}
		ListView attention = openTimeline();
		List<String> first = statuses(R.id.status_attention_ListView);
		assertEquals(15, first.size());
		assertEquals("第17条", first.get(0));
		assertEquals("第3条", first.get(14));

		// The more button is in row 15, just after the 15 statuses. The wait needs it enabled
		// again and the list grown, and then rows 15 and 16 must hold statuses 2 and 1 with none
		// repeated.
		View more = row(attention, 15).findViewById(R.id.btn_add_more);
		more.performClick();
		app.waitFor(() -> more.isEnabled() && statuses(R.id.status_attention_ListView).size() > 15);
		assertEquals(Arrays.asList("第2条", "第1条"), statuses(R.id.status_attention_ListView).subList(15, 17));

		String error = "{\"error\":\"Service unavailable\",\"error_code\":10001}";
		// Every later home_timeline request fails with HTTP 503 and this JSON body, which the
		// alert must show verbatim as its message.
		app.server.route("/2/statuses/home_timeline.json", r -> {
			throw new StandInServer.ApiError(503, error);
		});
		app.click(R.id.action_bar_refresh);
		AlertDialog dialog = app.alert();
		assertEquals(app.current().getString(R.string.error_show_status), shadowOf(dialog).getTitle());
		assertEquals(error, shadowOf(dialog).getMessage());
		// After the failed refresh the list has no status rows and the empty-state text is
		// visible.
		assertEquals(0, statuses(R.id.status_attention_ListView).size());
		assertEquals(app.current().getString(R.string.no_data_title), app.text(R.id.textview_empty));
		assertEquals(View.VISIBLE, app.view(R.id.textview_empty).getVisibility());
	}
}
