/*
 * Robolectric tests for the profile screens opened from main grid item 0: the owner's code lists,
 * the scan info for one status with save, share and delete, and the favorites tab. Each test first
 * seeds data by calling server APIs through the AppDriver rule as named accounts. It then drives
 * the app as the signed-in user and checks list counts, row texts, toasts and outgoing intents.
 * Some tests reroute a server path to a 500 error partway through, so the order of seeding,
 * loading and rerouting matters.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalrolor.weima.activity.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

/** 我的微码与收藏 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Shared by every helper and test below; it exposes the server, the current activity and the
	 * last intent sent outside the app.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	/** account 发一条微博 */
	private JSONObject status(String account, String text) throws Exception {
		// The parsed reply is used two ways: its toString is the payload for a status code, and
		// its user object is the payload for a type-2 card code.
		return new JSONObject(app.call(account, "/2/statuses/update.json", "status", text));
	}

	@Test
	public void myCodesShowScansAndScanInfoSavesAndDeletes() throws Exception {
		app.start();
		app.signIn("owner");
		JSONObject first = status("owner", "第一条微博");
		// Poster and leaflet both wrap the first status, so that status gets two codes in the scan
		// info list; the second status and the card add one code each.
		JSONObject poster = app.code("owner", 1, first.toString(), "海报", "");
		JSONObject leaflet = app.code("owner", 1, first.toString(), "传单", "");
		app.code("owner", 1, status("owner", "第二条微博").toString(), "默认", "");
		JSONObject card = app.code("owner", 2, first.getJSONObject("user").toString(), "名片", "");
		// 别的用户扫了海报两次、名片一次
		for (JSONObject scanned : new JSONObject[] { poster, poster, card }) {
			// Poster is scanned twice and card once, which gives the counts 2 and 1 checked below;
			// leaflet is never scanned.
			app.scanAs("scanner", scanned.getString("content"));
		}

		assertEquals("TabProfileActivity", name(app.clickItem(R.id.main_gridview, 0)));
		// Waits for the asynchronous load, since reading rows earlier would find the list still
		// empty.
		app.waitFor(() -> app.count(R.id.scan_info_listview) == 2);
		assertEquals("owner", app.text(R.id.action_bar_textview_title));
		// Row 0 holds a nested list of card codes, and its first entry is the one card, scanned
		// once.
		View cardRow = row(row(app.view(R.id.scan_info_listview), 0).findViewById(R.id.qrcode_item_listview), 0);
		assertEquals("用途：名片", text(cardRow, R.id.text_scan_used));
		assertEquals("1", text(cardRow, R.id.text_scan_open_number));

		// 微博微码：新的在前，各带扫描数
		app.click(R.id.btn_status_encode);
		// Three rows means the two statuses plus a trailing row; in the paging test that trailing
		// row holds the more button.
		app.waitFor(() -> app.count(R.id.status_encode_ListView) == 3);
		// The first status sits at index 1 because rows are newest first.
		View firstRow = row(app.view(R.id.status_encode_ListView), 1);
		assertEquals("第二条微博", text(row(app.view(R.id.status_encode_ListView), 0), R.id.txt_weibo));
		assertEquals("第一条微博", text(firstRow, R.id.txt_weibo));
		assertEquals("2", text(firstRow, R.id.txt_scans_count));

		// 扫描信息：这条微博的两个二维码
		firstRow.findViewById(R.id.btn_add_scan).performClick();
		assertEquals("ScanInfoActivity", name(app.follow()));
		// Both the list and the count label are awaited so that neither assertion reads a
		// half-loaded screen.
		app.waitFor(() -> app.count(R.id.listview_scan_info) == 2 && app.text(R.id.txt_scans_count).equals("2"));
		assertEquals("第一条微博", app.text(R.id.textview_status));
		assertEquals("用途：海报", text(row(app.view(R.id.listview_scan_info), 0), R.id.text_scan_used));
		// Row 1 is the leaflet, which no one scanned.
		assertEquals("0", text(row(app.view(R.id.listview_scan_info), 1), R.id.text_scan_open_number));

		// 保存海报的图片：SD 卡上的图就是这个二维码
		row(app.view(R.id.listview_scan_info), 0).findViewById(R.id.img_scan_save_status).performClick();
		String hint = app.current().getString(R.string.look_image_file_save_success_hint);
		// String.valueOf turns a null latest toast into "null", so startsWith doesn't throw before
		// any toast has shown.
		app.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(hint));
		// The toast is the success hint followed by the file path; the path is cut off after the
		// hint and the image decoded to prove it holds the poster's content.
		assertEquals(poster.getString("content"), AppDriver.decode(new File(ShadowToast.getTextOfLatestToast().substring(hint.length()))));

		// 确认后删除传单：列表与服务器上都没有了
		row(app.view(R.id.listview_scan_info), 1).findViewById(R.id.img_scan_del_status).performClick();
		// The delete icon opens a confirm screen, which follow moves the driver onto.
		app.follow();
		assertEquals("确定删除这个微码吗？", app.text(R.id.textview_confirm_title));
		app.click(R.id.button_confirm);
		app.waitFor(() -> app.count(R.id.listview_scan_info) == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Error code 1003 on the leaflet's guid shows the delete reached the server, not just the
		// list.
		assertTrue(app.call("scanner", "/q/" + leaflet.getString("guid")).contains("\"error_code\":\"1003\""));
	}

	/**
	 * Covers both refusals: the sole card code can't be deleted, and deleting a code already
	 * destroyed on the server toasts failure and keeps the row.
	 */
	@Test
	public void deleteRules() throws Exception {
		app.start();
		app.signIn("owner");
		JSONObject first = status("owner", "第一条微博");
		app.code("owner", 1, first.toString(), "海报", "");
		JSONObject leaflet = app.code("owner", 1, first.toString(), "传单", "");
		app.code("owner", 2, first.getJSONObject("user").toString(), "名片", "");

		// 自己唯一的名片微码不能删
		app.clickItem(R.id.main_gridview, 0);
		app.waitFor(() -> app.count(R.id.scan_info_listview) == 2);
		View cardRow = row(row(app.view(R.id.scan_info_listview), 0).findViewById(R.id.qrcode_item_listview), 0);
		assertFalse(cardRow.findViewById(R.id.img_scan_del_status).isEnabled());

		// 在别处已删掉的二维码：删除失败，行还在
		app.click(R.id.btn_status_encode);
		// One status plus the trailing row gives 2.
		app.waitFor(() -> app.count(R.id.status_encode_ListView) == 2);
		row(app.view(R.id.status_encode_ListView), 0).findViewById(R.id.btn_add_scan).performClick();
		app.follow();
		app.waitFor(() -> app.count(R.id.listview_scan_info) == 2);
		// The leaflet is destroyed only after the list has loaded, so the screen still shows it
		// and its delete must fail.
		app.call("owner", "/weima/barcodes/destroy.json", "id", leaflet.getString("id"));
		row(app.view(R.id.listview_scan_info), 1).findViewById(R.id.img_scan_del_status).performClick();
		app.follow();
		app.click(R.id.button_confirm);
		app.waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, app.count(R.id.listview_scan_info));
	}

	@Test
	public void shareCodeWhoseTagHasPercent() throws Exception {
		app.start();
		app.signIn("owner");
		// Only the content is kept; it ends the expected share text.
		String content = app.code("owner", 1, status("owner", "促销").toString(), "八折 20%", "").getString("content");
		app.clickItem(R.id.main_gridview, 0);
		app.click(R.id.btn_status_encode);
		app.waitFor(() -> app.count(R.id.status_encode_ListView) == 2);
		row(app.view(R.id.status_encode_ListView), 0).findViewById(R.id.btn_add_scan).performClick();
		app.follow();
		app.waitFor(() -> app.count(R.id.listview_scan_info) == 1);
		// 没有 SD 卡的手机：分享的图存在应用自己的目录
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(app.view(R.id.listview_scan_info), 0).findViewById(R.id.img_scan_send_status).performClick();
		app.follow();
		// The outside intent wraps the send intent, so the text is read from the wrapped intent's
		// EXTRA_TEXT.
		assertEquals("促销 //@owner 的「八折 20%」微码：" + content,
				((Intent) app.outsideIntent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	/** 微博微码"更多"出错：已显示的行还在 */
	@Test
	public void statusCodesStayWhenMoreFails() throws Exception {
		app.start();
		app.signIn("owner");
		// Fifteen statuses show as 15 rows plus the more row, 16 in all, so the first page holds
		// all of them.
		for (int i = 1; i <= 15; i++) {
			app.code("owner", 1, status("owner", "第" + i + "条").toString(), "默认", "");
		}
		app.clickItem(R.id.main_gridview, 0);
		app.click(R.id.btn_status_encode);
		app.waitFor(() -> app.count(R.id.status_encode_ListView) == 16);
		// Rerouted only after the first page is shown, so only the more request gets the 500.
		app.server.route("/weima/messages/by_user.json", r -> {
			throw new StandInServer.ApiError(500, "{\"error_code\":\"1002\",\"error\":\"busy\"}");
		});
		View more = row(app.view(R.id.status_encode_ListView), 15).findViewById(R.id.btn_add_more);
		more.performClick();
		// The button turning enabled again marks the failed request as done; the count must still
		// be 16.
		app.waitFor(() -> more.isEnabled());
		assertEquals(16, app.count(R.id.status_encode_ListView));
	}

	/** author 发微博并生成二维码，fan 收藏它；返回微码微博的 id */
	private String favorite(String text) throws Exception {
		// The id comes from the code's object field, and it is this id that the favorite API is
		// given.
		String id = app.code("author", 1, status("author", text).toString(), "默认", "").getJSONObject("object").getString("id");
		app.call("fan", "/weima/messages/favorite.json", "id", id);
		return id;
	}

	/** 服务器上 fan 收藏的微博数 */
	private int favoritesOnServer() throws Exception {
		// Counts the messages array in the server's reply, independent of what the screen shows.
		return new JSONObject(app.call("fan", "/weima/messages/favorites.json")).getJSONArray("messages").length();
	}

	@Test
	public void favoritesListAndToggle() throws Exception {
		app.start();
		app.signIn("fan");
		favorite("作者的第一条");
		favorite("作者的第二条");

		app.clickItem(R.id.main_gridview, 0);
		assertEquals("TabFavoriteActivity", name(app.click(R.id.action_bar_button_favorite)));
		// Two favorites plus the trailing row; the newest is on row 0.
		app.waitFor(() -> app.count(R.id.status_listview) == 3);
		assertEquals("作者的第二条", text(row(app.view(R.id.status_listview), 0), R.id.txt_weibo));
		assertEquals("author", text(row(app.view(R.id.status_listview), 1), R.id.row_feed_photo_profile_name));

		// 取消收藏第一行，再收藏回来
		View button = row(app.view(R.id.status_listview), 0).findViewById(R.id.btn_liked);
		button.performClick();
		// The background's source drawable is the only UI sign that the unfavorite finished; after
		// it, the server count drops from 2 to 1.
		app.waitFor(() -> shadowOf(button.getBackground()).getCreatedFromResId()
				== R.drawable.stream_photo_activity_button_favorite_default);
		assertEquals(1, favoritesOnServer());
		// Row 0's button is looked up afresh rather than reusing the earlier view.
		View again = row(app.view(R.id.status_listview), 0).findViewById(R.id.btn_liked);
		again.performClick();
		app.waitFor(() -> shadowOf(again.getBackground()).getCreatedFromResId()
				== R.drawable.stream_photo_activity_button_favorited_default);
		assertEquals(2, favoritesOnServer());
	}

	@Test
	public void favoritesEmptyThenPagedByTen() throws Exception {
		app.start();
		app.signIn("fan");
		app.clickItem(R.id.main_gridview, 0);
		app.click(R.id.action_bar_button_favorite);
		app.waitForText(R.id.textview_empty, "暂无数据");
		assertEquals(View.VISIBLE, app.view(R.id.textview_empty).getVisibility());
		// Goes back to the profile tab so the favorites screen reloads after the 11 favorites are
		// added.
		app.back();

		for (int i = 1; i <= 11; i++) {
			favorite("第" + i + "条");
		}
		app.click(R.id.action_bar_button_favorite);
		// Eleven favorites with a page of 10 show as 10 rows plus the more row; the newest, 第11条,
		// is on top.
		app.waitFor(() -> app.count(R.id.status_listview) == 11);
		assertEquals("第11条", text(row(app.view(R.id.status_listview), 0), R.id.txt_weibo));
		assertEquals("更多内容", app.text(R.id.btn_add_more));
		app.click(R.id.btn_add_more);
		// After more, the 11 favorites plus the trailing row make 12, with 第1条 at index 10; the
		// more button is gone since nothing is left.
		app.waitFor(() -> app.count(R.id.status_listview) == 12);
		assertEquals("第1条", text(row(app.view(R.id.status_listview), 10), R.id.txt_weibo));
		assertEquals(View.GONE, app.view(R.id.btn_add_more).getVisibility());

		// 刷新出错：列表清空，显示"暂无数据"
		app.server.route("/weima/messages/favorites.json", r -> {
			throw new StandInServer.ApiError(500, "{\"error_code\":\"1002\",\"error\":\"busy\"}");
		});
		app.click(R.id.action_bar_refresh);
		// The refresh error shows an alert, taken with app.alert, before the empty label is
		// checked.
		app.alert();
		assertEquals(View.VISIBLE, app.view(R.id.textview_empty).getVisibility());
	}
}
