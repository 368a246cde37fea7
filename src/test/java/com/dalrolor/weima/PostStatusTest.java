/*
 * Covers writing statuses and what follows them. That means posting text and pictures, the
 * 140-character limit, sharing a scan result after sign-in, failed sends that wait in the draft
 * box and are resent from it, and commenting and reposting with "more" rows that load older pages.
 * Tests prepare accounts and content with app.call, drive screens through AppDriver, and read
 * results back through posted, newest first. Failures come from clearing app.server.tokens or
 * routing an endpoint to throw ApiError. Where a test later needs sends to succeed, it copies the
 * tokens first and restores them.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static com.dalrolor.weima.AppDriver.row;
import static com.dalrolor.weima.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** 发微博，评论与转发 */
@RunWith(RobolectricTestRunner.class)
public class PostStatusTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** 服务器上某人的微博，新的在前 */
	private JSONArray posted(String account) {
		// Checked exceptions are rethrown as AssertionError, so callers, including waitFor
		// conditions, need no try block.
		try {
			return new JSONObject(app.call(account, "/2/statuses/user_timeline.json", "screen_name", account)).getJSONArray("statuses");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** 图库里放一张 120×80 的照片，从"相册"选它，在裁剪界面点"确定" */
	private void pickPicture() throws Exception {
		// Inserts a MediaStore row, reads its DATA column to learn the file path the resolver
		// assigned, and writes a real 120×80 JPEG there. That gives the crop screen a picture it
		// can decode.
		ContentResolver resolver = app.current().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			cursor.moveToFirst();
			File file = new File(cursor.getString(0));
			file.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", file);
		}
		app.click(R.id.photo_imageview);
		// The gallery is outside the app, so its result is delivered by hand to the request
		// recorded in app.outsideIntent, with the inserted uri as data.
		shadowOf(app.current()).receiveResult(app.outsideIntent, Activity.RESULT_OK, new Intent().setData(uri));
		Activity crop = app.follow();
		app.waitFor(() -> ((ImageView) app.view(R.id.show_imageview)).getDrawable() != null);
		app.click(R.id.btn_ok);
		// Waits until the crop screen is left and the composer is current again.
		app.waitFor(() -> app.current() != crop);
	}

	@Test
	public void postTextAndPictureFromTimeline() throws Exception {
		ListView timeline = app.openTimeline("poster");
		assertEquals("CreateStatusActivity", name(app.click(R.id.create_status_imageview)));
		assertEquals("140", app.text(R.id.text_limit_textview));
		String text = "你好 @poster_friend";
		app.type(R.id.statusEditText, text);
		// The counter shows the characters left. "你好 @poster_friend" is 17 characters, so it reads
		// 123.
		assertEquals(String.valueOf(140 - text.length()), app.text(R.id.text_limit_textview));
		// Sending returns to the timeline at once while the post finishes in the background, so
		// the server is then polled with waitFor.
		assertEquals("TabNewsActivity", name(app.click(R.id.send_button)));
		app.waitFor(() -> posted("poster").length() == 1);

		// 第二条带一张图片
		app.click(R.id.create_status_imageview);
		pickPicture();
		assertEquals(View.VISIBLE, app.view(R.id.display_imageview).getVisibility());
		app.type(R.id.statusEditText, "带图的微博");
		app.click(R.id.send_button);
		app.waitFor(() -> posted("poster").length() == 2);
		app.waitFor(() -> app.current().getString(R.string.status_send_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(posted("poster").getJSONObject(0).has("original_pic"));

		// 刷新后两条都在，图片显示，@ 成了用户页的链接
		app.click(R.id.action_bar_refresh);
		app.waitFor(() -> timeline.getAdapter().getCount() == 3);
		assertEquals("带图的微博", text(row(timeline, 0), R.id.txt_weibo));
		assertEquals(View.VISIBLE, row(timeline, 0).findViewById(R.id.img_weibo).getVisibility());
		TextView mention = (TextView) row(timeline, 1).findViewById(R.id.txt_weibo);
		assertEquals(text, mention.getText().toString());
		URLSpan[] links = ((Spanned) mention.getText()).getSpans(0, mention.length(), URLSpan.class);
		// The @name in the text becomes a URLSpan with the weimauser scheme, pointing to that
		// user's profile.
		assertEquals("weimauser://sina_profile/?screen_name=poster_friend", links[0].getURL());
	}

	@Test
	public void emptyOrTooLongStatusIsRefused() {
		app.openTimeline("poster");
		app.click(R.id.create_status_imageview);
		// Whitespace-only text counts as empty and stays on the composer.
		app.type(R.id.statusEditText, "   ");
		assertEquals("CreateStatusActivity", name(app.click(R.id.send_button)));
		assertEquals(app.current().getString(R.string.repost_content_hint), ShadowToast.getTextOfLatestToast());

		// 145 characters is 5 over the 140 limit. The toast appears while typing, without pressing
		// send, and nothing reaches the server.
		app.type(R.id.statusEditText, new String(new char[145]).replace('\0', '字'));
		assertEquals("最多140个字，已超出5个字", ShadowToast.getTextOfLatestToast());
		assertEquals(0, posted("poster").length());
	}

	/** 未登录时把扫到的网址分享到新浪微博：先登录，回到结果后打开预填了链接的微博 */
	@Test
	public void shareScanResultAfterSignIn() throws Exception {
		app.start();
		// Tile 3 opens the scanner.
		app.clickItem(R.id.main_gridview, 3);
		app.scan("http://weima.example/poster");
		app.waitFor(() -> app.view(R.id.result_loading_layout).getVisibility() == View.GONE);
		// While signed out, row 2 of the share list leads to LoginActivity first.
		assertEquals("LoginActivity", name(app.clickItem(R.id.result_share_listview, 2)));
		System.setProperty("weima.account", "sharer");
		app.click(R.id.button_login_sina);
		app.waitFor(() -> name(app.current()).equals("CreateStatusActivity"));
		String text = app.text(R.id.statusEditText);
		// The prefilled link points at the server's "/a/" address, not at the scanned URL itself.
		assertTrue(text, text.startsWith("我用#微码#扫了一个二维码。链接：" + app.server.url() + "/a/"));
		assertEquals("ResultTextActivity", name(app.click(R.id.send_button)));
		app.waitFor(() -> posted("sharer").length() == 1);
		// The posted text is exactly the prefilled text, unchanged.
		assertEquals(text, posted("sharer").getJSONObject(0).getString("text"));
	}

	/** 发一条失败的微博（"正在发送…"，然后是错误），从失败的通知打开草稿箱 */
	private ListView failAndOpenDraftBox(String text) throws Exception {
		app.click(R.id.create_status_imageview);
		app.type(R.id.statusEditText, text);
		// The toast count is taken before sending; exactly two more are expected, "sending" and
		// then the error.
		int shown = ShadowToast.shownToastCount();
		app.click(R.id.send_button);
		app.waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.current().getString(R.string.error_create_status)));
		NotificationManager manager = (NotificationManager) app.current().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is the failure notice. Sending its contentIntent opens the draft
		// box.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.current().getString(R.string.status_send_fail), notification.tickerText);
		notification.contentIntent.send();
		assertEquals("DraftBoxActivity", name(app.follow()));
		return (ListView) app.view(R.id.followers_ListView);
	}

	/** 令牌过期时发送失败，存进草稿箱：第一条长按删掉，第二条点开重发 */
	@Test
	public void failedSendWaitsInDraftBox() throws Exception {
		app.openTimeline("drafter");
		// The tokens are copied before clearing so they can be restored later. Until then every
		// send fails with invalid_access_token.
		Map<String, Long> tokens = new HashMap<String, Long>(app.server.tokens);
		app.server.tokens.clear();
		ListView drafts = failAndOpenDraftBox("草稿一");
		assertEquals(1, drafts.getAdapter().getCount());
		assertEquals("草稿一", text(row(drafts, 0), R.id.status_content_textview));
		assertTrue(text(row(drafts, 0), R.id.status_error_textview).contains("invalid_access_token"));
		// The long click is fired through the listener directly, and the confirm button then
		// deletes the draft.
		drafts.getOnItemLongClickListener().onItemLongClick(drafts, null, 0, 0);
		app.click(R.id.button_confirm);
		assertEquals(0, drafts.getAdapter().getCount());
		app.back();

		ListView again = failAndOpenDraftBox("草稿二");
		assertEquals(1, again.getAdapter().getCount());
		// The tokens are restored before the draft is opened, so the resend succeeds and the draft
		// leaves the list.
		app.server.tokens.putAll(tokens);
		assertEquals("CreateStatusActivity", name(app.clickItem(R.id.followers_ListView, 0)));
		assertEquals("草稿二", app.text(R.id.statusEditText));
		assertEquals("DraftBoxActivity", name(app.click(R.id.send_button)));
		app.waitFor(() -> again.getAdapter().getCount() == 0);
		JSONArray posted = posted("drafter");
		assertEquals(1, posted.length());
		assertEquals("草稿二", posted.getJSONObject(0).getString("text"));
	}

	/** 草稿重发还没完又发一条：两条依次各发一次（各有"正在发送"与"发送成功"），重发的草稿离开草稿箱 */
	@Test
	public void postWhileDraftResendIsSending() throws Exception {
		app.openTimeline("drafter");
		Map<String, Long> tokens = new HashMap<String, Long>(app.server.tokens);
		app.server.tokens.clear();
		ListView drafts = failAndOpenDraftBox("草稿");
		app.server.tokens.putAll(tokens);
		app.clickItem(R.id.followers_ListView, 0);
		int shown = ShadowToast.shownToastCount();
		// The resend is started, and before it completes a second status is handed straight to the
		// upload service by intent.
		app.view(R.id.send_button).performClick();
		app.current().startService(new Intent("com.mecury.weibo.uploadservice").putExtra("statusContent", "新微博"));
		String ok = app.current().getString(R.string.status_send_ok);
		// The wait ends once four toasts have appeared, "sending" and "ok" for each of the two
		// statuses, with the latest being "ok".
		app.waitFor(() -> ShadowToast.shownToastCount() >= shown + 4 && ok.equals(ShadowToast.getTextOfLatestToast()));
		// 重发在草稿箱回到前台之前就已发完时，草稿箱已空，回到前台时多一条"暂无数据"
		int noData = ShadowToast.showedToast(app.current().getString(R.string.no_data_title)) ? 1 : 0;
		assertEquals(shown + 4 + noData, ShadowToast.shownToastCount());
		JSONArray posted = posted("drafter");
		assertEquals(2, posted.length());
		// Newest first, so the draft went out before the new status.
		assertEquals("新微博", posted.getJSONObject(0).getString("text"));
		assertEquals("草稿", posted.getJSONObject(1).getString("text"));
		app.waitFor(() -> drafts.getAdapter().getCount() == 0);
	}

	@Test
	public void commentAndRepostFromTimeline() throws Exception {
		app.call("writer", "/2/statuses/update.json", "status", "原创微博");
		// reader follows writer so the status shows on reader's timeline. passer then comments on
		// it and reposts it by its id, "1".
		app.call("reader", "/2/friendships/create.json", "screen_name", "writer");
		app.call("passer", "/2/comments/create.json", "id", "1", "comment", "路人的评论");
		app.call("passer", "/2/statuses/repost.json", "id", "1", "status", "路人的转发");
		ListView timeline = app.openTimeline("reader");
		assertEquals("原创微博", text(row(timeline, 0), R.id.txt_weibo));
		assertEquals("1", text(row(timeline, 0), R.id.txt_comments_count));
		assertEquals("1", text(row(timeline, 0), R.id.txt_reposts_count));

		// 评论：列出已有的（第 0 行是"更多"），发一条，再发一条同时转发
		row(timeline, 0).findViewById(R.id.btn_comment).performClick();
		assertEquals("CommentActivity", name(app.follow()));
		ListView comments = (ListView) app.view(R.id.listview_comment);
		app.waitFor(() -> comments.getAdapter() != null);
		// Row 0 is the "more" row, so the first comment is at row 1.
		assertEquals("@passer", text(row(comments, 1), R.id.txt_comment_name));
		assertEquals("路人的评论", text(row(comments, 1), R.id.txt_comment));
		app.type(R.id.commentEditText, "我的评论");
		// "我的评论" has 4 characters, so 136 of 140 are left.
		assertEquals("136", app.text(R.id.text_limit_textview));
		app.click(R.id.send_button);
		// Three rows: "more", passer's comment and the new one. The field is cleared after a
		// successful send.
		app.waitFor(() -> comments.getAdapter().getCount() == 3);
		assertEquals("我的评论", text(row(comments, 2), R.id.txt_comment));
		assertEquals("", app.text(R.id.commentEditText));
		app.type(R.id.commentEditText, "评论并转发");
		((CheckBox) app.view(R.id.comment_checkbox)).setChecked(true);
		app.click(R.id.send_button);
		app.waitFor(() -> comments.getAdapter().getCount() == 4);
		assertEquals("@reader", text(row(comments, 3), R.id.txt_comment_name));
		app.back();

		// 转发：列出已有的，不写文字也能转发
		row(timeline, 0).findViewById(R.id.btn_repost).performClick();
		assertEquals("RepostActivity", name(app.follow()));
		ListView reposts = (ListView) app.view(R.id.listview_comment);
		app.waitFor(() -> reposts.getAdapter() != null);
		assertEquals("@passer：路人的转发", text(row(reposts, 1), R.id.txt_comment));
		assertEquals("@reader：评论并转发", text(row(reposts, 2), R.id.txt_comment));
		// Nothing is typed, and the repost still goes out, with "转发微博" as its text.
		app.click(R.id.send_button);
		app.waitFor(() -> reposts.getAdapter().getCount() == 4);
		assertEquals("@reader：转发微博", text(row(reposts, 3), R.id.txt_comment));

		JSONObject status = posted("writer").getJSONObject(0);
		// Three comments (passer's, "我的评论" and the combined one) and three reposts (passer's, the
		// combined one and the empty one).
		assertEquals(3, status.getInt("comments_count"));
		assertEquals(3, status.getInt("reposts_count"));
	}

	/** 评论每页 25 条，"更多"在上面取更早的；空评论不发；服务器拒绝时显示它的错误 */
	@Test
	public void commentPagesEmptyAndRefusedComment() throws Exception {
		app.call("writer", "/2/statuses/update.json", "status", "热闹的微博");
		// 26 comments: the first page shows the newest 25 (评论2 to 评论26) plus the "more" row, which
		// makes 26 rows. "more" adds 评论1 on top, making 27.
		for (int i = 1; i <= 26; i++) {
			app.call("passer", "/2/comments/create.json", "id", "1", "comment", "评论" + i);
		}
		ListView timeline = app.openTimeline("writer");
		row(timeline, 0).findViewById(R.id.btn_comment).performClick();
		ListView comments = (ListView) app.follow().findViewById(R.id.listview_comment);
		app.waitFor(() -> comments.getAdapter() != null);
		assertEquals(26, comments.getAdapter().getCount());
		assertEquals("评论2", text(row(comments, 1), R.id.txt_comment));
		row(comments, 0).findViewById(R.id.btn_add_more).performClick();
		app.waitFor(() -> comments.getAdapter().getCount() == 27);
		assertEquals("评论1", text(row(comments, 1), R.id.txt_comment));
		assertEquals("评论26", text(row(comments, 26), R.id.txt_comment));

		// An empty field gives the comment_blank toast without sending.
		app.click(R.id.send_button);
		assertEquals(app.current().getString(R.string.comment_blank), ShadowToast.getTextOfLatestToast());

		String error = "{\"error\":\"content is illegal!\",\"error_code\":20020}";
		// Every comment request now fails with 400 and this body. The dialog shows the body
		// unchanged, and the list keeps its 27 rows.
		app.server.route("/2/comments/create.json", r -> {
			throw new StandInServer.ApiError(400, error);
		});
		app.type(R.id.commentEditText, "不让发的评论");
		app.click(R.id.send_button);
		AlertDialog dialog = app.alert();
		assertEquals(app.current().getString(R.string.error_create_comment), shadowOf(dialog).getTitle());
		assertEquals(error, shadowOf(dialog).getMessage());
		assertEquals(27, comments.getAdapter().getCount());
	}

	/** 已有图片时打开相册又取消，发出的仍是那张图；删掉图片后空白不能发 */
	@Test
	public void pictureKeptAfterCancelledPickAndGoneAfterDelete() throws Exception {
		app.openTimeline("poster");
		app.click(R.id.create_status_imageview);
		pickPicture();
		app.click(R.id.photo_imageview);
		// A cancelled pick keeps the picture already chosen, so the posted status still has
		// original_pic.
		shadowOf(app.current()).receiveResult(app.outsideIntent, Activity.RESULT_CANCELED, null);
		app.click(R.id.send_button);
		app.waitFor(() -> posted("poster").length() == 1);
		assertTrue(posted("poster").getJSONObject(0).has("original_pic"));

		app.click(R.id.create_status_imageview);
		pickPicture();
		// Tapping the preview opens the delete choice. After deleting, the preview is GONE and the
		// empty composer refuses to send.
		app.click(R.id.display_imageview);
		app.click(R.id.btn_delete);
		assertEquals(View.GONE, app.view(R.id.display_imageview).getVisibility());
		assertEquals("CreateStatusActivity", name(app.click(R.id.send_button)));
		assertEquals(app.current().getString(R.string.repost_content_hint), ShadowToast.getTextOfLatestToast());
	}

	/** 长按草稿只问是否删除，不打开草稿 */
	@Test
	public void longPressOnDraftOnlyAsksToDelete() throws Exception {
		app.openTimeline("drafter");
		app.server.tokens.clear();
		ListView drafts = failAndOpenDraftBox("草稿");
		View item = drafts.getChildAt(0);
		// A real touch in the middle of the first row. The main looper is idled for one second
		// between down and up so the press counts as long.
		float x = item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		drafts.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drafts.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Still on DraftBoxActivity: the long press only asked to delete and did not open the
		// draft.
		assertEquals("DraftBoxActivity", name(app.follow()));
		app.click(R.id.button_confirm);
		assertEquals(0, drafts.getAdapter().getCount());
	}

	/** 转发每页 25 条，"更多"取更早的，顺序不乱，已写的转发文字留着 */
	@Test
	public void olderRepostsInOrderKeepTypedText() throws Exception {
		app.call("writer", "/2/statuses/update.json", "status", "热闹的微博");
		// 27 reposts: the first page holds 转发3 to 转发27 plus "more". Loading older adds 转发1 and 转发2
		// in order, making 28 rows, while the typed repost text stays in the field.
		for (int i = 1; i <= 27; i++) {
			app.call("passer", "/2/statuses/repost.json", "id", "1", "status", "转发" + i);
		}
		ListView timeline = app.openTimeline("writer");
		row(timeline, 0).findViewById(R.id.btn_repost).performClick();
		ListView reposts = (ListView) app.follow().findViewById(R.id.listview_comment);
		app.waitFor(() -> reposts.getAdapter() != null);
		app.type(R.id.commentEditText, "我的转发");
		row(reposts, 0).findViewById(R.id.btn_add_more).performClick();
		app.waitFor(() -> reposts.getAdapter().getCount() == 28);
		assertEquals("@passer：转发1", text(row(reposts, 1), R.id.txt_comment));
		assertEquals("@passer：转发2", text(row(reposts, 2), R.id.txt_comment));
		assertEquals("我的转发", app.text(R.id.commentEditText));
	}
}
