/*
 * Checks what the app shows after scanning codes the server made for Weibo statuses. This covers
 * the result page, the full status view with repost and comment actions, a code whose record was
 * destroyed, and a status with no author. Codes are created under other accounts before app.start.
 * Each test then opens the capture screen from grid item 3 and scans the code's content string.
 * Views filled from the network are awaited with waitFor or waitForText, because their text and
 * pictures arrive after the activity opens.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.widget.LoadImageItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 扫描为微博生成的微码 */
@RunWith(RobolectricTestRunner.class)
public class StatusCodeTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** 等到图片控件显示下载好的 120 宽的图 */
	private void waitForPicture() {
		// Polls until the image slot's drawable has intrinsic width 120, taken as the sign that
		// the downloaded picture replaced whatever was shown before. Only then is the widget's
		// visibility checked.
		LoadImageItem picture = (LoadImageItem) app.view(R.id.loadimageitem_weibo);
		app.waitFor(() -> picture.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW).getIntrinsicWidth() == 120);
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	@Test
	public void scannedStatusCodeShowsStatusPictureRepostAndComment() throws Exception {
		// 别的用户：一条带图的微博，转发它的一条（有评论），各生成一个微码
		String picture = app.upload("author", "带图的微博");
		// The repost id is read from the JSON returned for the picture status, so the repost
		// points at it. The comment is then attached to the repost, not to the original.
		String repost = app.call("author", "/2/statuses/repost.json", "id", new JSONObject(picture).getString("id"), "status", "看这张图");
		app.call("fan", "/2/comments/create.json", "id", new JSONObject(repost).getString("id"), "comment", "好图");
		// code(...) returns a JSON record whose content field is the string a scanner reads. The
		// repost code's last argument is the repost text that RepostActivity later pre-fills.
		String pictureCode = app.code("author", 1, picture, "海报", "").getString("content");
		String repostCode = app.code("author", 1, repost, "传单", "扫码转发").getString("content");

		app.start();
		app.signIn("scanner");
		app.clickItem(R.id.main_gridview, 3);
		assertEquals("ResultTextActivity", name(app.scan(repostCode)));
		app.waitForText(R.id.txt_weibo, "看这张图");
		// The title is compared with the app's string resource rather than a literal.
		assertEquals(app.current().getString(R.string.scan_result_weima_weibostatus_title), app.text(R.id.result_sign_title));
		assertEquals("@author：带图的微博", app.text(R.id.txt_reposts_weibo));
		waitForPicture();

		// 查看微博：作者、文字、转发的原文、图片、扫描数
		assertEquals("ResultStatusActivity", name(app.click(R.id.button_action)));
		assertEquals("author", app.text(R.id.row_feed_photo_profile_name));
		assertEquals("看这张图", app.text(R.id.txt_weibo));
		assertEquals("@author：带图的微博", app.text(R.id.txt_reposts_weibo));
		// The scan count is 1 because only the repost code has been scanned so far.
		assertEquals("1", app.text(R.id.txt_scans_count));
		waitForPicture();

		// 转发：预填微码的转发文字；评论：列出这条微博的评论
		assertEquals("RepostActivity", name(app.click(R.id.btn_repost)));
		app.waitForText(R.id.commentEditText, "扫码转发");
		app.back();
		assertEquals("CommentActivity", name(app.click(R.id.btn_comment)));
		// The list counts 2 rows for the single comment created above, and the comment text sits
		// in row 1.
		app.waitFor(() -> ((ListView) app.view(R.id.listview_comment)).getCount() == 2);
		assertEquals("好图", text(row(app.view(R.id.listview_comment), 1), R.id.txt_comment));
		// Two backs return to the result page, where the capture action is used to scan again.
		app.back();
		app.back();

		// 结果页再扫另一个微码：原创微博，没有转发的原文
		app.click(R.id.action_bar_capture);
		assertEquals("ResultTextActivity", name(app.scan(pictureCode)));
		app.waitForText(R.id.txt_weibo, "带图的微博");
		// An original status has no retweeted text, so the repost line is hidden.
		assertEquals(View.GONE, app.view(R.id.txt_reposts_weibo).getVisibility());
	}

	@Test
	public void deletedCodeIsPlainLinkAndStatusNeedsSignIn() throws Exception {
		// destroy takes the code record's id, not its content, so the deleted code's content
		// string can still be scanned afterwards.
		JSONObject deleted = app.code("author", 1, app.call("author", "/2/statuses/update.json", "status", "删了码的微博"), "旧", "");
		String live = app.code("author", 1, app.call("author", "/2/statuses/update.json", "status", "还在的微博"), "新", "").getString("content");
		app.call("author", "/weima/barcodes/destroy.json", "id", deleted.getString("id"));

		// 未登录：删掉的微码只是一个网址
		app.start();
		app.clickItem(R.id.main_gridview, 3);
		app.scan(deleted.getString("content"));
		// Signed out, a destroyed code is shown as a website result. The test waits for the
		// loading layout to go before reading the title.
		app.waitFor(() -> app.view(R.id.result_loading_layout).getVisibility() == View.GONE);
		assertEquals(app.current().getString(R.string.result_website), app.text(R.id.result_sign_title));
		assertEquals(View.GONE, app.view(R.id.weima_info_layout).getVisibility());

		// 还在的微码显示微博，查看微博要先登录，登录后打开微博
		app.click(R.id.action_bar_capture);
		app.scan(live);
		app.waitForText(R.id.txt_weibo, "还在的微博");
		// Opening the status while signed out leads to LoginActivity. weima.account is set before
		// pressing the login button, and the login must then go on to ResultStatusActivity for the
		// same status.
		assertEquals("LoginActivity", name(app.click(R.id.button_action)));
		System.setProperty("weima.account", "scanner");
		app.click(R.id.button_login_sina);
		app.waitFor(() -> name(app.current()).equals("ResultStatusActivity"));
		assertEquals("还在的微博", app.text(R.id.txt_weibo));
	}

	/** 没有作者的微博（新浪不给作者时）：照样打开查看微博 */
	@Test
	public void statusWithoutAuthorOpens() throws Exception {
		// The status JSON is given literally with only id and text, so it carries no user object.
		String code = app.code("author", 1, "{\"id\":99,\"text\":\"没有作者的微博\"}", "孤", "").getString("content");
		app.start();
		app.signIn("scanner");
		app.clickItem(R.id.main_gridview, 3);
		app.scan(code);
		app.waitForText(R.id.txt_weibo, "没有作者的微博");
		assertEquals("ResultStatusActivity", name(app.click(R.id.button_action)));
		assertEquals("没有作者的微博", app.text(R.id.txt_weibo));
		// On an authorless status, tapping the avatar slot keeps the app on ResultStatusActivity
		// instead of opening a user page.
		assertEquals("ResultStatusActivity", name(app.click(R.id.row_feed_photo_location_glyph)));
	}
}
