/*
 * Exercises code creation for a status on the user's own timeline and for the user's profile, and
 * rebinding an existing empty code found by scanning. Data is prepared by calling the server API
 * directly through app.call, app.upload and app.code. The screens are driven through AppDriver,
 * and results are checked on screen and by reading the server's JSON back. ownTimeline signs in
 * and shows the user's own statuses. scanInfoOfFirstStatus must come after it, and opens the code
 * list for row 0.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.widget.LoadImageItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

/** 生成微码：微博的、博主的，改用已有的空码，保存图片 */
@RunWith(RobolectricTestRunner.class)
public class MakeCodeTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** 登录，设置 → 微博动态 → 我的微博，等列表出来 */
	private void ownTimeline() {
		app.openTimeline("maker");
		app.click(R.id.btn_own_weibo);
		// The condition waits for more than one row; a single row is not treated as loaded.
		app.waitFor(() -> ((ListView) app.view(R.id.status_own_ListView)).getCount() > 1);
	}

	/** 微博第 0 行的“生成微码” → 微码统计页，进入时为没有微码的微博生成默认微码 */
	private void scanInfoOfFirstStatus() {
		// Row 0 is the newest status, which in the first test is the one posted with a picture.
		row(app.view(R.id.status_own_ListView), 0).findViewById(R.id.btn_add_scan).performClick();
		assertEquals("ScanInfoActivity", name(app.follow()));
		// Exactly one row is expected: the default code made on entry, with the use "默认".
		app.waitFor(() -> ((ListView) app.view(R.id.listview_scan_info)).getCount() == 1);
		assertEquals("用途：默认", text(row(app.view(R.id.listview_scan_info), 0), R.id.text_scan_used));
	}

	/** 等错误对话框，返回“标题：内容”并关掉 */
	private String error() {
		AlertDialog dialog = app.alert();
		// The dialog is dismissed before its text is read, so the screen below takes the next
		// clicks. The shadow still returns the title and message afterwards.
		dialog.dismiss();
		// The result is "title：message". An empty message leaves the string ending in "：", as the
		// invalid-scan check expects.
		return shadowOf(dialog).getTitle() + "：" + shadowOf(dialog).getMessage();
	}

	@Test
	public void statusCodeReusesEmptyCodeAndPictureIsSaved() throws Exception {
		app.call("maker", "/2/statuses/update.json", "status", "第一条");
		// The second status carries a picture. Its id is kept as wid to check the binding later.
		long wid = new JSONObject(app.upload("maker", "带图的第二条")).getLong("id");
		// A different account creates an unbound type-0 code tagged xingfuma. Its content URL is
		// scanned below to rebind it.
		String empty = new JSONObject(app.call("other", "/weima/barcodes/create.json", "type", "0", "tag", "xingfuma")).getString("content");
		ownTimeline();
		scanInfoOfFirstStatus();
		assertEquals("带图的第二条", app.text(R.id.textview_status));

		// 点微博的图片看大图，保存到 SD 卡
		LoadImageItem picture = (LoadImageItem) app.view(R.id.loadimageitem_weibo);
		// The thumbnail is clicked only after its drawable reports an intrinsic width of 120.
		app.waitFor(() -> picture.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW).getIntrinsicWidth() == 120);
		picture.findViewById(R.id.imageview_load).performClick();
		assertEquals("ShowImageActivity", name(app.follow()));
		LoadImageItem big = (LoadImageItem) app.view(R.id.show_image);
		app.waitFor(() -> big.getImageViewDrawable(LoadImageItem.VIEW_TYPE.TOUCHIMAGEVIEW) != null);
		app.click(R.id.btn_save);
		String hint = app.current().getString(R.string.look_image_file_save_success_hint);
		app.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(hint));
		// The toast is the success hint followed by the file path. Cutting the hint leaves the
		// saved file, which must sit in a folder named encode and be non-empty.
		File saved = new File(ShadowToast.getTextOfLatestToast().substring(hint.length()));
		assertEquals("encode", saved.getParentFile().getName());
		assertTrue(saved.length() > 0);
		app.click(R.id.btn_close);

		// 添加微码：转发文字，扫一个空码改用它，用途“传单”
		assertEquals("AddEncodeActivity", name(app.click(R.id.action_bar_button_add)));
		app.click(R.id.scan_action_layout);
		app.type(R.id.encode_edittext, "扫码转发");
		// back leaves the text editor, and the typed text then shows on AddEncodeActivity.
		app.back();
		assertEquals("扫码转发", app.text(R.id.scan_action_content_textview));
		app.click(R.id.scan_exist_qrcode_layout);
		assertEquals("AddEncodeActivity", name(app.scan(empty)));
		// The scanned-code image appears once the scanned URL is accepted.
		app.waitFor(() -> app.view(R.id.scan_exist_qrcode_image_layout).getVisibility() == View.VISIBLE);
		app.type(R.id.encode_use_autocompletetextview, "传单");
		app.click(R.id.send_button);
		app.waitFor(() -> name(app.current()).equals("ScanInfoActivity"));
		assertEquals(2, ((ListView) app.view(R.id.listview_scan_info)).getCount());
		// The new code is row 1, after the default code in row 0.
		assertEquals("用途：传单", text(row(app.view(R.id.listview_scan_info), 1), R.id.text_scan_used));

		// 服务器上：空码的地址不变，已绑定到这条微博
		JSONObject code = new JSONObject(app.call("other", empty.substring(app.server.url().length())));
		assertEquals(1, code.getInt("type"));
		assertEquals(wid, code.getLong("mblog_wid"));
		assertEquals("传单", code.getString("tag"));
		assertEquals("扫码转发", code.getString("extra"));

		// 再生成一个：上一个的转发文字不带过来
		app.click(R.id.action_bar_button_add);
		app.type(R.id.encode_use_autocompletetextview, "海报");
		app.click(R.id.send_button);
		app.waitFor(() -> name(app.current()).equals("ScanInfoActivity") && ((ListView) app.view(R.id.listview_scan_info)).getCount() == 3);
		// The third code's extra is empty: the repost text typed for the previous code is not
		// carried over.
		assertEquals("", ((QRCode) ((ListView) app.view(R.id.listview_scan_info)).getItemAtPosition(2)).getExtra());
	}

	@Test
	public void profileCodeFromUserPage() throws Exception {
		app.call("maker", "/2/statuses/update.json", "status", "一条微博");
		ownTimeline();
		// 头像 → 自己的用户页 → 添加二维码
		row(app.view(R.id.status_own_ListView), 0).findViewById(R.id.row_feed_photo_location_glyph).performClick();
		assertEquals("UserStatusActivity", name(app.follow()));
		app.waitForText(R.id.txt_username, "maker");
		assertEquals("AddEncodeActivity", name(app.click(R.id.add_qrcode_button)));
		app.type(R.id.encode_use_autocompletetextview, "名片");
		app.click(R.id.send_button);
		app.waitFor(() -> name(app.current()).equals("UserStatusActivity"));
		assertEquals(app.current().getString(R.string.add_qrcode_ok), ShadowToast.getTextOfLatestToast());

		// The numeric uid is needed to list profiles. The first profile's content is JSON carrying
		// screen_name, and its first barcode has the typed use and type 2.
		String uid = new JSONObject(app.call("maker", "/2/users/show.json", "screen_name", "maker")).getString("id");
		JSONObject profile = new JSONObject(app.call("maker", "/weima/profiles/by_user.json", "user_id", uid))
				.getJSONArray("profiles").getJSONObject(0);
		assertEquals("maker", new JSONObject(profile.getString("content")).getString("screen_name"));
		assertEquals("名片", profile.getJSONArray("barcodes").getJSONObject(0).getString("tag"));
		assertEquals(2, profile.getJSONArray("barcodes").getJSONObject(0).getInt("type"));
	}

	@Test
	public void refusedCodesShowServerErrors() throws Exception {
		// app.code makes a type-1 code for another account's status. Its URL is scanned later to
		// provoke error 1004.
		String others = app.code("other", 1, app.call("other", "/2/statuses/update.json", "status", "别人的微博"), "别人的", "")
				.getString("content");
		app.call("maker", "/2/statuses/update.json", "status", "我的微博");
		ownTimeline();
		scanInfoOfFirstStatus();
		app.click(R.id.action_bar_button_add);
		// 没写用途不能生成
		assertFalse(app.view(R.id.send_button).isEnabled());

		// 同一条微博用同一用途两次：1002
		String title = app.current().getString(R.string.error_create_encode) + "：";
		// "默认" repeats the use of the default code made on entry, so the server refuses it with
		// 1002.
		app.type(R.id.encode_use_autocompletetextview, "默认");
		app.click(R.id.send_button);
		assertEquals(title + app.current().getString(R.string.encode_create_error_code_1002), error());

		// 扫到的不是网址：不能改用
		app.click(R.id.scan_exist_qrcode_layout);
		app.scan("只是文字");
		// Text that is not a URL gives an error with an empty message.
		assertEquals(app.current().getString(R.string.error_encode_invalid) + "：", error());

		// 改用别人的微码：1004
		app.click(R.id.scan_exist_qrcode_layout);
		app.scan(others);
		app.type(R.id.encode_use_autocompletetextview, "借用");
		app.click(R.id.send_button);
		assertEquals(title + app.current().getString(R.string.encode_create_error_code_1004), error());
		// After 1004 the form stays open, with the scanned code and "借用" still filled in.
		assertEquals("AddEncodeActivity", name(app.current()));

		// 服务器出错且回答没有正文
		app.server.route("/weima/barcodes/modify.json", r -> {
			throw new StandInServer.ApiError(500, "");
		});
		app.click(R.id.send_button);
		assertEquals(title + app.current().getString(R.string.encode_create_fail), error());
	}
}
