package com.dalrolor.weima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ControlViewUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** 热门微码（job 11） */
@RunWith(RobolectricTestRunner.class)
public class PopularTest {

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/** 别的用户发一条微博并为它生成二维码，返回二维码的地址 */
	private String statusWithCode(String account, String text) throws Exception {
		String status = app.call(account, "/2/statuses/update.json", "status", text);
		String code = app.call(account, "/weima/barcodes/create.json", "type", "1", "wtype", "1", "content", status, "tag", "weibo");
		return new JSONObject(code).getString("content");
	}

	private void scan(String account, String url) throws Exception {
		app.call(account, "/weima/scan.json", "content", url, "format", "QR_CODE", "type", "URI");
	}

	/** 登录后从设置页"热门微码"一行打开 */
	private GridView openPopular() {
		app.start();
		app.signIn("popular_viewer");
		app.clickItem(R.id.main_gridview, 1);
		app.clickRow(R.id.listview_more_user_action, 2);
		app.waitFor(() -> app.view(R.id.progress_dialog_image).getVisibility() != View.VISIBLE);
		return (GridView) app.view(R.id.gridview);
	}

	@Test
	public void hotStatusesOpenTheirResult() throws Exception {
		String first = statusWithCode("popular_a", "第一条带码的微博");
		String second = statusWithCode("popular_b", "第二条带码的微博");
		scan("popular_scanner", second);
		scan("popular_scanner2", second);

		GridView gridView = openPopular();
		assertEquals(2, gridView.getAdapter().getCount());
		// 扫描多的在前
		assertEquals("ResultStatusActivity", app.clickItem(R.id.gridview, 0).getClass().getSimpleName());
		app.waitForText(R.id.txt_weibo, "第二条带码的微博");
		assertEquals("popular_b", app.text(R.id.row_feed_photo_profile_name));
		assertEquals("2", app.text(R.id.txt_scans_count));
		app.back();

		// 第一条又被扫了三次，刷新后排到前面
		for (int i = 0; i < 3; i++) {
			scan("popular_scanner", first);
		}
		app.click(R.id.action_bar_refresh);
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
		openPopular();
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.current().getString(R.string.error_show_popular), shadowOf(dialog).getTitle());
		assertEquals("{\"error_code\":\"1002\",\"error\":\"hot list unavailable\"}", shadowOf(dialog).getMessage());
	}
}
