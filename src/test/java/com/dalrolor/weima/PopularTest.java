/*
 * Checks the popular grid: statuses whose codes are scanned more come first, a refresh reorders
 * them, and a server error is shown as a dialog. Statuses, codes and scans are all created through
 * the API by other accounts before popular_viewer opens the grid.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ControlViewUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** 热门微码 */
@RunWith(RobolectricTestRunner.class)
public class PopularTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** 别的用户发一条微博并为它生成二维码，返回二维码的地址 */
	private String statusWithCode(String account, String text) throws Exception {
		// Posts the status as the account, then app.code makes a type-1 code tagged weibo for it
		// and returns the code's content URL.
		return app.code(account, 1, app.call(account, "/2/statuses/update.json", "status", text), "weibo", "").getString("content");
	}

	@Test
	public void hotStatusesOpenTheirResult() throws Exception {
		String first = statusWithCode("popular_a", "第一条带码的微博");
		String second = statusWithCode("popular_b", "第二条带码的微博");
		// Two different accounts each scan the second code once, giving it 2 scans against 0 for
		// the first.
		app.scanAs("popular_scanner", second);
		app.scanAs("popular_scanner2", second);

		app.openPopular("popular_viewer");
		assertEquals(2, ((GridView) app.view(R.id.gridview)).getAdapter().getCount());
		// 扫描多的在前
		assertEquals("ResultStatusActivity", name(app.clickItem(R.id.gridview, 0)));
		app.waitForText(R.id.txt_weibo, "第二条带码的微博");
		assertEquals("popular_b", app.text(R.id.row_feed_photo_profile_name));
		assertEquals("2", app.text(R.id.txt_scans_count));
		app.back();

		// 第一条又被扫了三次，刷新后排到前面
		for (int i = 0; i < 3; i++) {
			// Three scans by the same account give the first code 3, ahead of the second's 2, so
			// repeat scans by one account count.
			app.scanAs("popular_scanner", first);
		}
		app.click(R.id.action_bar_refresh);
		// The refresh is treated as finished once the refresh button state turns false.
		app.waitFor(() -> !ControlViewUtils.getRefreshButtonState());
		app.clickItem(R.id.gridview, 0);
		app.waitForText(R.id.txt_weibo, "第一条带码的微博");
		assertEquals("3", app.text(R.id.txt_scans_count));
	}

	@Test
	public void serverErrorIsShown() throws Exception {
		app.server.route("/weima/messages/hot.json", r -> {
			throw new StandInServer.ApiError(500, "{\"error_code\":\"1002\",\"error\":\"hot list unavailable\"}");
		});
		app.openPopular("popular_viewer");
		AlertDialog dialog = app.alert();
		assertEquals(app.current().getString(R.string.error_show_popular), shadowOf(dialog).getTitle());
		// The message is the response body exactly as the server sent it.
		assertEquals("{\"error_code\":\"1002\",\"error\":\"hot list unavailable\"}", shadowOf(dialog).getMessage());
	}
}
