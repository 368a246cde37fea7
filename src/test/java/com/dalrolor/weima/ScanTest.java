/*
 * Robolectric tests of scanning from main grid item 3: a decoded string opens a result screen that
 * shows the content type, who scanned and liked it, the comments, an action button and share
 * targets. Other accounts seed scans, likes and comments through server APIs; then the signed-in
 * user scans with app.scan. The tests check intent extras, vibrator, Wi-Fi and clipboard services,
 * outside intents and the last WeChat request. Rerouting or stopping the server checks that the
 * content still shows when the server's answer is missing or fails.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;

import com.dalrolor.weima.activity.R;
import com.google.zxing.BarcodeFormat;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** 扫码与扫码结果上的操作 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void scanShowsContentUsersCommentsAndActions() throws Exception {
		String url = "http://example.com/menu";
		// diner_b scans and comments before diner_a signs in, so diner_a's scan makes two scanners
		// and finds one comment.
		JSONObject any = app.scanAs("diner_b", url).getJSONObject("anybarcode");
		app.call("diner_b", "/weima/anyobjects/comments/create.json", "id", any.getString("any_object_id"), "content", "菜单不错");
		app.start();
		app.signIn("diner_a");
		// The capture activity is kept so its vibrator can be checked after the scan.
		Activity capture = app.clickItem(R.id.main_gridview, 3);

		// 没有码的一帧：继续取景
		Camera camera = app.preview();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame in the default YUV format takes width*height*3/2 bytes; a 640x480
		// preview would need 460,800. Filling every byte with one value gives a flat frame with no
		// code.
		byte[] blank = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(blank, (byte) 200);
		shadowOf(camera).invokePreviewCallback(blank);
		// Gives the decode attempt time to run before checking that the screen stayed on capture.
		Thread.sleep(300);
		assertEquals("CaptureActivity", name(app.follow()));

		assertEquals("ResultTextActivity", name(app.scan(url)));
		Intent intent = app.current().getIntent();
		assertEquals(url, intent.getStringExtra("rawResult"));
		assertEquals(BarcodeFormat.QR_CODE, intent.getSerializableExtra("barcodeFormat"));
		// The default is true, so false proves the extra was set to false.
		assertFalse(intent.getBooleanExtra("fromShake", true));
		assertEquals(200, shadowOf((Vibrator) capture.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("网址", app.text(R.id.result_sign_title));
		assertEquals(url, app.text(R.id.result_content));
		// 扫过的人（含自己）与已有的评论
		app.waitFor(() -> app.count(R.id.pass_gridview) == 2);
		assertEquals("2人扫过", app.text(R.id.pass_title));
		assertEquals("查看全部评论", app.text(R.id.comment_header_textview));
		assertEquals("菜单不错", text(row(app.view(R.id.result_info_listview), 1), R.id.txt_comment));
		// The server's scanned-user list now names diner_a, so the scan was recorded, not just
		// shown.
		assertTrue(app.call("diner_b", "/weima/anybarcodes/scanned_users.json", "id", any.getString("id")).contains("\"diner_a\""));
		app.click(R.id.button_action);
		// For a URL the action button opens it with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, app.outsideIntent.getAction());
		assertEquals(url, app.outsideIntent.getDataString());

		// 再扫一扫：Wi-Fi 码连接网络
		app.click(R.id.action_bar_capture);
		app.scan("WIFI:S:HomeNet;T:WPA;P:secret123;;");
		assertEquals("无线网络", app.text(R.id.result_sign_title));
		assertTrue(app.text(R.id.result_content).startsWith("网络名称：HomeNet\n密码：secret123\n"));
		app.click(R.id.button_action);
		WifiManager wifi = (WifiManager) app.current().getSystemService(Context.WIFI_SERVICE);
		// Waits for the network to be added; the SSID is stored in quotes, as Android's
		// WifiConfiguration uses for text SSIDs.
		app.waitFor(() -> wifi.getConfiguredNetworks().size() == 1);
		assertEquals("\"HomeNet\"", wifi.getConfiguredNetworks().get(0).SSID);

		// 文本：复制
		app.click(R.id.action_bar_capture);
		app.scan("口令 42");
		assertEquals("文本", app.text(R.id.result_sign_title));
		app.click(R.id.button_action);
		// For plain text the action copies the content to the clipboard.
		assertEquals("口令 42", ((ClipboardManager) app.current().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void scanShowsContentWhenServerIsDown() throws Exception {
		app.start();
		app.clickItem(R.id.main_gridview, 3);
		// Stopped after the capture screen is open, so only the scan lookup fails.
		app.server.stop();
		app.scan("离线也能看");
		assertEquals("离线也能看", app.text(R.id.result_content));
		AlertDialog dialog = app.alert();
		assertEquals("加载微码失败", shadowOf(dialog).getTitle());
	}

	@Test
	public void likeCommentUsersAndShare() throws Exception {
		String status = app.call("hiker_b", "/2/statuses/update.json", "status", "周末去爬山");
		String code = app.code("hiker_b", 1, status, "默认", "").getString("content");
		// 六个人扫过并喜欢
		String objectId = null;
		for (int i = 0; i < 6; i++) {
			// All six fans scan the same code, so objectId ends as the one shared object id.
			objectId = app.scanAs("fan" + i, code).getJSONObject("anybarcode").getString("any_object_id");
			app.call("fan" + i, "/weima/anyobjects/thumb.json", "id", objectId, "thumb", "1");
		}
		app.start();
		app.signIn("hiker_a");
		app.clickItem(R.id.main_gridview, 3);
		app.scan(code);
		app.waitForText(R.id.like_title, "6人喜欢");
		app.waitFor(() -> app.count(R.id.like_gridview) == 6);
		// With six likers the more link stays invisible; the seventh like makes it visible.
		assertEquals(View.INVISIBLE, app.view(R.id.like_more).getVisibility());

		// 喜欢：第七个，出现“更多”
		app.click(R.id.button_like);
		app.waitForText(R.id.like_title, "7人喜欢");
		app.waitFor(() -> app.view(R.id.like_more).getVisibility() == View.VISIBLE);
		assertEquals("AnyBarcodeLikedUserActivity", name(app.click(R.id.like_more)));
		app.waitFor(() -> app.count(R.id.followers_ListView) == 7);
		// hiker_a, the newest liker, is listed first.
		assertEquals("hiker_a", text(row(app.view(R.id.followers_ListView), 0), R.id.profile_name_textview));
		app.back();
		assertEquals("7人扫过", app.text(R.id.pass_title));
		app.waitFor(() -> app.view(R.id.pass_more).getVisibility() == View.VISIBLE);
		assertEquals("AnyBarcodeScannedUserActivity", name(app.click(R.id.pass_more)));
		app.waitFor(() -> app.count(R.id.followers_ListView) == 7);
		// fan0, the earliest scanner, is last of the seven.
		assertEquals("fan0", text(row(app.view(R.id.followers_ListView), 6), R.id.profile_name_textview));
		app.back();

		// 评论：空白不能发送
		assertEquals("AnyBarcodeCommentActivity", name(app.click(R.id.comment_header_layout)));
		app.type(R.id.commentEditText, "  ");
		// Whitespace-only text keeps send disabled.
		assertFalse(app.view(R.id.send_button).isEnabled());
		app.type(R.id.commentEditText, "风景真好");
		app.click(R.id.send_button);
		// The one new comment plus the list's extra row make 2.
		app.waitFor(() -> app.count(R.id.listview_comment) == 2);
		assertEquals("ResultTextActivity", name(app.back()));
		assertEquals("风景真好", text(row(app.view(R.id.result_info_listview), 1), R.id.txt_comment));
		// The commenter's name is shown with a leading @.
		assertEquals("@hiker_a", text(row(app.view(R.id.result_info_listview), 1), R.id.txt_comment_name));
		assertTrue(app.call("fan0", "/weima/anyobjects/comments.json", "id", objectId).contains("风景真好"));

		// 分享到微信好友与朋友圈：微博的文字与二维码地址
		app.clickItem(R.id.result_share_listview, 0);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("微码", req.message.title);
		assertEquals("周末去爬山", req.message.description);
		assertEquals(code, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		app.clickItem(R.id.result_share_listview, 1);
		req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("微码\n周末去爬山", req.message.title);
		// 系统分享
		app.clickItem(R.id.result_share_listview, 3);
		assertEquals(Intent.ACTION_CHOOSER, app.outsideIntent.getAction());
		Intent send = app.outsideIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The wrapped send intent carries fixed text ending in the code's content.
		assertEquals("我用#微码#扫了一个二维码。链接：" + code, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** 评论每页 25 条，"更多"取更早的，顺序不乱 */
	@Test
	public void olderCommentsKeepTheirOrder() throws Exception {
		String objectId = app.scanAs("talker", "热闹的码").getJSONObject("anybarcode").getString("any_object_id");
		for (int i = 1; i <= 27; i++) {
			app.call("talker", "/weima/anyobjects/comments/create.json", "id", objectId, "content", "评论" + i);
		}
		app.start();
		app.signIn("listener");
		app.clickItem(R.id.main_gridview, 3);
		app.scan("热闹的码");
		// Waits until loading ends so the comment header links to the loaded object.
		app.waitFor(() -> app.view(R.id.result_loading_layout).getVisibility() == View.GONE);
		assertEquals("AnyBarcodeCommentActivity", name(app.click(R.id.comment_header_layout)));
		// Twenty-seven comments show as the newest 25 plus a more row at index 0, 26 in all.
		app.waitFor(() -> app.count(R.id.listview_comment) == 26);
		row(app.view(R.id.listview_comment), 0).findViewById(R.id.btn_add_more).performClick();
		// After more, all 27 plus the more row make 28; 评论1 then 评论2 at rows 1 and 2 show older
		// comments are prepended oldest first.
		app.waitFor(() -> app.count(R.id.listview_comment) == 28);
		assertEquals("评论1", text(row(app.view(R.id.listview_comment), 1), R.id.txt_comment));
		assertEquals("评论2", text(row(app.view(R.id.listview_comment), 2), R.id.txt_comment));
	}

	/** 服务器的扫描结果里没有条码记录：照样显示结果 */
	@Test
	public void scanResultWithoutBarcodeRecord() throws Exception {
		JSONObject answer = app.scanAs("guest_c", "没有记录的码");
		// The reply without its anybarcode object is returned for every scan, so the screen must
		// cope with no barcode record.
		answer.remove("anybarcode");
		app.server.route("/weima/scan.json", r -> answer);
		app.start();
		app.clickItem(R.id.main_gridview, 3);
		app.scan("没有记录的码");
		app.waitFor(() -> app.view(R.id.result_loading_layout).getVisibility() == View.GONE);
		assertEquals("0人扫过", app.text(R.id.pass_title));
	}
}
